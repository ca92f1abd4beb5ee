/*
 * Token-refresh request body: the shared PMAuthBasePayload keys plus a UserLoginPayload under
 * user_login, the same key PMLoginPayload uses for its UserAuthBasePayload.
 */
package com.brarilia.passwordmanager.backend.models.auth;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class TokenRefreshPayload extends PMAuthBasePayload implements GSONModel {

    @SerializedName("user_login")
    UserLoginPayload userLoginPayload;

    public TokenRefreshPayload(Context context, UserLoginPayload userLoginPayload) {
        super(context);
        this.userLoginPayload = userLoginPayload;
    }
}
