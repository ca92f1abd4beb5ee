/*
 * Logout request body, not derived from PMAuthBasePayload. It carries the stored auth token, a
 * fixed type and the device id.
 */
package com.brarilia.passwordmanager.backend.models.auth;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.passwordmanager.backend.PMRequestHandler;
import com.google.gson.annotations.SerializedName;

import settings.SettingsStore;

public class PMLogoutPayload implements GSONModel {

    /**
     * Read from SettingsStore when the object is created, so the token in force at construction is
     * the one sent.
     */
    @SerializedName("oe_token")
    String authToken = SettingsStore.getAuthToken();

    @SerializedName("type")
    String type = "apns";

    @SerializedName("device_token")
    String deviceToken;

    public PMLogoutPayload(Context context) {
        // Needs PMRequestHandler.INSTANCE to be set beforehand.
        this.deviceToken = PMRequestHandler.INSTANCE.getAndroidId(context);
    }
}
