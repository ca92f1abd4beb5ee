/*
 * Request body with an auth token and an oe_token value, plus whatever PMAuthBasePayload builds
 * from the Context.
 */
package com.brarilia.passwordmanager.backend.models;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.passwordmanager.backend.models.auth.PMAuthBasePayload;
import com.google.gson.annotations.SerializedName;

public class PMFetchUserDataPayload extends PMAuthBasePayload implements GSONModel {

    @SerializedName("auth_token")
    String authToken;

    @SerializedName("oe_token")
    String oeToken;

    /**
     * The Context goes to PMAuthBasePayload before this class sets its two token fields.
     */
    public PMFetchUserDataPayload(Context context, String authToken, String oeToken) {
        super(context);
        this.authToken = authToken;
        this.oeToken = oeToken;
    }


}
