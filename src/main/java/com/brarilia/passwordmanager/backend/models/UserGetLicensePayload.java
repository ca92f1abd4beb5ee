/*
 * Request body that wraps a UserAuthBasePayload under the user key, plus whatever
 * PMAuthBasePayload builds from the Context.
 */
package com.brarilia.passwordmanager.backend.models;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.passwordmanager.backend.models.auth.PMAuthBasePayload;
import com.brarilia.passwordmanager.backend.models.auth.UserAuthBasePayload;
import com.google.gson.annotations.SerializedName;

public class UserGetLicensePayload extends PMAuthBasePayload implements GSONModel {

    /**
     * The field is named userLogin but is written under the user key.
     */
    @SerializedName("user")
    private UserAuthBasePayload userLogin;

    public UserGetLicensePayload(Context context, UserAuthBasePayload userLogin) {
        super(context);
        this.userLogin = userLogin;

    }

}
