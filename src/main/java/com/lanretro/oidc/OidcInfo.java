/*
 * Holds the record kept for each requester: the token pair, the endpoint used to refresh it, the
 * header values, the refresh token lifetime and the time the tokens were last set. The record is
 * converted to and from JSON with the factory Gson, so only the id and refresh tokens of the
 * nested tokens are written. lastRefreshTime is set at construction and in setTokens, and is read
 * back from JSON.
 */
package com.lanretro.oidc;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import logging.Logger;

public class OidcInfo {
    @SerializedName("oidc_tokens")
    private OidcTokens tokens;

    @SerializedName("oidc_config_or_token_endpoint")
    String configOrTokenEndpoint;

    @SerializedName("machine_id")
    String machineId;

    @SerializedName("oidctokens_last_refresh_ts")
    private long lastRefreshTime;

    @SerializedName("refresh_token_lifetime")
    long refreshTokenLifetime;

    @SerializedName("user_agent")
    String userAgent;

    public OidcInfo(OidcTokens tokens, long refreshTokenLifetime,
                       String configEndpoint, String machineId, String userAgent) {
        this.tokens = tokens;
        this.refreshTokenLifetime = refreshTokenLifetime;
        this.configOrTokenEndpoint = configEndpoint;
        this.machineId = machineId;
        this.userAgent = userAgent;
        // OidcTokenStore measures age in milliseconds from this stamp, so a new record counts as
        // freshly refreshed.
        lastRefreshTime = System.currentTimeMillis();
    }

    @Nullable
    public static OidcInfo fromJson(String json) {
        try {
            Gson gson = OidcFactory.getInstance().createGson();
            // Malformed JSON is logged and gives null; Gson also returns null for a null or empty
            // string.
            return gson.fromJson(json, OidcInfo.class);
        } catch (JsonSyntaxException e) {
            Logger.error("OidcInfo", "Error converting json to OidcInfo class", e);
        }
        return null;
    }

    public OidcTokens getTokens() {
        return tokens;
    }

    public void setTokens(OidcTokens tokens) {
        this.tokens = tokens;
        lastRefreshTime = System.currentTimeMillis();
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    public String toJson() {
        Gson gson = OidcFactory.getInstance().createGson();
        return gson.toJson(this);
    }
}
