/*
 * Shared base of the login, register and token-refresh bodies. It holds a fixed application value
 * plus a client_application object that is built from the given context when the payload is
 * constructed.
 */
package com.brarilia.passwordmanager.backend.models.auth;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class PMAuthBasePayload implements GSONModel {

    @SerializedName("application")
    private String application = "manageme";

    @SerializedName("client_application")
    private ClientApplicationPayload clientApplication;

    public PMAuthBasePayload(Context context) {
        this.clientApplication = new ClientApplicationPayload(context);
    }
}
