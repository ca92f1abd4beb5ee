/*
 * One entry of the licenses list, holding an id, a type, an expiration value and a feature list,
 * all filled by Gson from the reply.
 */
package com.brarilia.passwordmanager.backend.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LicenseType implements GSONModel {

    @SerializedName("id")
    private String id;

    /**
     * The JSON key is expiration; the value is kept as a raw string and is not parsed into a date
     * here.
     */
    @SerializedName("expiration")
    private String expirationDate;

    @SerializedName("features")
    private ArrayList<String> features;

    @SerializedName("type")
    private String type;

    public String getExpirationDate() {
        return expirationDate;
    }

    public ArrayList<String> getFeatures() {
        return features;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

}
