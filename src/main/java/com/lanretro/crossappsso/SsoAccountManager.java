package com.lanretro.crossappsso;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lanretro.oidc.OidcTokenStore;
import com.lanretro.oidc.OidcTokens;

import cache.PreferenceCache;
import logging.Logger;

public class SsoAccountManager {
    public final Context appContext;

    public SsoAccountManager(@NonNull Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Clear the existing account from cache.  This will also remove a request to refresh the server JWT
     */
    @MainThread
    public void clear() {
        // cancel the refresh
        SsoFactory.getInstance().newTokenStore(appContext).cancelRefreshJob();
        // clear the cache
        SsoFactory.getInstance().newCache(appContext, "com.lanretro.crossappsso.AccountManager").clearAll().apply();
    }

    /**
     * Refresh JWT from server
     *
     * @param guardToken Guard token
     * @param callback   callback for the refresh operation result
     */
    @MainThread
    public void requestOidcToken(@NonNull String guardToken, @NonNull OidcTokenStore.RefreshCallback callback) {
        // Uses the same token key that clear cancels and the getters read.
        SsoFactory.getInstance().newTokenStore(appContext).refreshToken("com.lanretro.crossappsso.AccountManager.oidcToken", guardToken, callback);
    }

    /**
     * Get the stored account info
     *
     * @return Current account info
     */
    @MainThread
    @Nullable
    public SsoAccount getAccount() {
        // Uses the same cache name and prefix as clear and saveAccount.
        PreferenceCache cache = SsoFactory.getInstance().newCache(appContext, "com.lanretro.crossappsso.AccountManager");
        boolean res = cache.contains("Account");
        // A missing entry returns null without clearing, while an empty or unparsable entry falls
        // through to clear, which also cancels the token refresh.
        if (res) {
            String accountStr = cache.getString("Account", null);
            if (!TextUtils.isEmpty(accountStr)) {
                try {
                    return new Gson().fromJson(accountStr, SsoAccount.class);
                } catch (JsonSyntaxException parseException) {
                    Logger.error("crossappsso.manager", "Failed to convert the account.");
                }
            } else {
                Logger.error("crossappsso.manager", "Failed to get the account.");
            }
            // Reached only when the stored entry is empty or fails to parse.
            clear(); // corrupted
        }
        return null;
    }

    /**
     * Get the stored OIDC token
     *
     * @return OIDC access token
     */
    public String getOidcToken() {
        // Returns the stored ID token under the shared token key.
        return SsoFactory.getInstance().newTokenStore(appContext).getIdToken("com.lanretro.crossappsso.AccountManager.oidcToken");
    }

    /**
     * Get the OIDC access secret
     *
     * @return OIDC access secret
     */
    public String getOidcTokenSecret() {
        return SsoFactory.getInstance().newTokenStore(appContext).getRefreshToken("com.lanretro.crossappsso.AccountManager.oidcToken");
    }

    /**
     * Save the account and JWT to shared preference
     *
     * @param account     Account to save
     * @param oidcToken OIDC token info
     * @return {@code true} if successfully saved; {@code false} otherwise.
     */
    @MainThread
    public boolean saveAccount(@NonNull SsoAccount account, @NonNull OidcTokens oidcToken) {
        //cache account info
        SsoFactory.getInstance().newCache(appContext, "com.lanretro.crossappsso.AccountManager").putString("Account", new Gson().toJson(account)).apply();
        // cache OIDC token
        SsoPreferences preferences = SsoFactory.getInstance().newPreferences(appContext);
        // The account is already written when this runs, so the result reflects only the token
        // store; 1814400000 ms is 21 days (21 × 86,400,000).
        boolean result = SsoFactory.getInstance().newTokenStore(appContext).saveTokens("com.lanretro.crossappsso.AccountManager.oidcToken",
                oidcToken,
                1814400000L,
                String.format("https://%s/sso/oidc1/token/.well-known/openid-configuration", preferences.getSsoHostName()),
                preferences.getMachineId(),
                preferences.getUserAgent());
        return result;
    }
}
