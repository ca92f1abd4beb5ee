/*
 * Request body pairing an auth token with a manager value, written by Gson under the auth_token
 * and manager keys.
 */
package com.brarilia.passwordmanager.backend.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class ChangeSyncStatusPayload implements GSONModel {

    @SerializedName("auth_token")
    String authToken;

    @SerializedName("manager")
    String manager;

    public ChangeSyncStatusPayload(String authToken, String manager) {
        this.authToken = authToken;
        this.manager = manager;

    }

}
