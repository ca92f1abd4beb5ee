package com.brarilia.oauth2.model.listener;

import com.android.volley.VolleyError;

/** Callbacks for the outcome of the OAuth set-up; type names the failed step. */
public interface OauthInitListener {
    void onInitSuccess();
    void onInitError(VolleyError error);
    void onInitError(VolleyError error, String type);
}
