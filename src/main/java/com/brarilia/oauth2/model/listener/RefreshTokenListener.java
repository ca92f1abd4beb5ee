package com.brarilia.oauth2.model.listener;

import com.android.volley.VolleyError;

/** Callbacks for a token refresh; success carries the updated holder. */
public interface RefreshTokenListener {
    void onRefreshTokenSuccess(OAuthDataHolder dataHolder);
    void onRefreshTokenError(VolleyError error);
}
