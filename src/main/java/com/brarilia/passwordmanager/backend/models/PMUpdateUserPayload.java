/*
 * Request body that sends an auth token together with a user object, plus whatever
 * PMAuthBasePayload builds from the Context.
 */
package com.brarilia.passwordmanager.backend.models;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.passwordmanager.backend.models.auth.PMAuthBasePayload;
import com.google.gson.annotations.SerializedName;

public class PMUpdateUserPayload extends PMAuthBasePayload implements GSONModel {

    @SerializedName("auth_token")
    String authToken;

    /**
     * Typed as the marker interface, so a caller can pass either UserUpdatePayload or
     * UserFileKeyPayload, and both go out under the user key.
     */
    @SerializedName("user")
    private UserUpdatePayloadModel user;

    public PMUpdateUserPayload(Context context, String authToken, UserUpdatePayloadModel user) {
        super(context);
        this.authToken = authToken;
        this.user = user;
    }
}
