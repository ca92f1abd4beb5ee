/*
 * Read-only model of a response carrying auth_token and distinct_id. With no setters, only Gson
 * fills the fields, and a key absent from the JSON leaves its getter returning null.
 */
package com.brarilia.passwordmanager.backend.models.mapping;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class PMDistinctIdResponseDataModel implements GSONModel {

    @SerializedName("auth_token")
    private String authToken;

    @SerializedName("distinct_id")
    private String distinctId;

    public String getAuthToken() {
        return authToken;
    }

    public String getDistinctId() {
        return distinctId;
    }
}
