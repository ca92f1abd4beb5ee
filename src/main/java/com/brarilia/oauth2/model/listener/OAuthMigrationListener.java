package com.brarilia.oauth2.model.listener;

import com.android.volley.VolleyError;

/** Callbacks for the migration of legacy tokens; type names the failed step. */
public interface OAuthMigrationListener {
    void oauthMigrationListenerSuccess(String oAuthToken);
    void oauthMigrationListenerError(VolleyError error);
    void oauthMigrationListenerError(VolleyError error, String type);
}
