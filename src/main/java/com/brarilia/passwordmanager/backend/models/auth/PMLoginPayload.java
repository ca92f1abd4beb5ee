/*
 * Login request body: the application and client_application keys from PMAuthBasePayload, plus the
 * caller's credentials under user_login, stored as given.
 */
package com.brarilia.passwordmanager.backend.models.auth;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class PMLoginPayload extends PMAuthBasePayload implements GSONModel {

    @SerializedName("user_login")
    private UserAuthBasePayload userLogin;

    public PMLoginPayload(Context context, UserAuthBasePayload userLogin) {
        super(context);
        this.userLogin = userLogin;
    }
}
