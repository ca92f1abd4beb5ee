/*
 * Data object of the auth and logout replies, holding two tokens, a password hint, a secret value
 * and the nested user.
 */
package com.brarilia.passwordmanager.backend.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class PMAuthResponseDataModel implements GSONModel {

    @SerializedName("auth_token")
    private String authToken;

    @SerializedName("install_auth_token")
    private String installAuthToken;

    @SerializedName("password_hint")
    private String passwordHint;

    @SerializedName("secret")
    private String secret;

    /**
     * Nested object that Gson builds from the user key, carrying profile, key and license fields.
     */
    @SerializedName("user")
    private PMAuthResponseUserModel user;

    public String getAuthToken() {
        return authToken;
    }

    public String getInstallAuthToken() {
        return installAuthToken;
    }

    public String getPasswordHint() {
        return passwordHint;
    }

    public String getSecret() {
        return secret;
    }

    public PMAuthResponseUserModel getUser() {
        return user;
    }

}
