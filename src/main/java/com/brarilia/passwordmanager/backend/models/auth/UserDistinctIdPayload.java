/*
 * Request body pairing an auth token with a distinct id; the constructor stores both as given,
 * with no null check.
 */
package com.brarilia.passwordmanager.backend.models.auth;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class UserDistinctIdPayload implements GSONModel {

    @SerializedName("auth_token")
    String authToken;

    @SerializedName("distinct_id")
    String distinctId;

    public UserDistinctIdPayload(String authToken, String distinctId) {
        this.authToken = authToken;
        this.distinctId = distinctId;
    }
}
