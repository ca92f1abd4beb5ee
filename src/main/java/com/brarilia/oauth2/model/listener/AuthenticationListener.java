package com.brarilia.oauth2.model.listener;

import com.android.volley.VolleyError;

/** Callbacks for the outcome of a sign-in request. */
public interface AuthenticationListener {
    void onAuthSuccess();
    void onAuthError(VolleyError error);
}
