/*
 * Gson wrapper for a response whose data array holds licenses. The list stays null if the key is
 * absent.
 */
package com.brarilia.common.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LicenseListResponse implements GSONModel {

    @SerializedName("data")
    private List<License> data;

    public List<License> getData() {
        return data;
    }

    public void setData(List<License> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Prints "null" instead of throwing when no list was parsed.
        return data != null ? data.toString() : "null";
    }
}
