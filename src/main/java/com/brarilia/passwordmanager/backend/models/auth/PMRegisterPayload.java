/*
 * Registration request body: the application and client_application keys from PMAuthBasePayload,
 * plus the given user details under the user key.
 */
package com.brarilia.passwordmanager.backend.models.auth;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class PMRegisterPayload extends PMAuthBasePayload implements GSONModel{
    @SerializedName("user")
    private UserAuthBasePayload user;

    public PMRegisterPayload(Context context, UserAuthBasePayload user) {
        super(context);
        this.user = user;
    }
}
