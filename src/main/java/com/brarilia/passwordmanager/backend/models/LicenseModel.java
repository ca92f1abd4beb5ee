/*
 * Wraps the list Gson reads from the licenses key; the getter returns that list, or null if the
 * key was absent.
 */
package com.brarilia.passwordmanager.backend.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LicenseModel implements GSONModel {

    @SerializedName("licenses")
    private ArrayList<LicenseType> licenses;

    public ArrayList<LicenseType> getlicenses() {
        return licenses;
    }
}
