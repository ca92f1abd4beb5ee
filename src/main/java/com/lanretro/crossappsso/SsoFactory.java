/*
 * Single shared factory for the SSO collaborators. Each call builds a new object, so callers share
 * state only through the stored preference files, not through instances.
 */
package com.lanretro.crossappsso;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanretro.oidc.OidcTokenStore;

import cache.PreferenceCache;

/**
 * Creates the account manager, preferences, token store and cache used by the SSO classes.
 */
public class SsoFactory {
    /**
     * Public and non-final, so the instance can be replaced, and every getInstance caller then
     * uses the replacement.
     */
    public static SsoFactory instance = new SsoFactory();

    public static SsoFactory getInstance() {
        return instance;
    }

    public SsoAccountManager newAccountManager(Context context) {
        return new SsoAccountManager(context);
    }

    public SsoPreferences newPreferences(Context context) {
        return new SsoPreferences(context.getApplicationContext());
    }

    public OidcTokenStore newTokenStore(Context context) {
        return new OidcTokenStore(context);
    }

    public PreferenceCache newCache(Context context, String prefix) {
        // All caches share one preferences file; the prefix keeps key spaces apart, such as the
        // account manager's.
        return new PreferenceCache(context, "CrossAppSso_SSOCache", prefix);
    }

    public SharedPreferences getPreferences(Context context) {
        // Private mode keeps the file readable only by this app.
        return context.getSharedPreferences("CrossAppSso", Context.MODE_PRIVATE);
    }
}
