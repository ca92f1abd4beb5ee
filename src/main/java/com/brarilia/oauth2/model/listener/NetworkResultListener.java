package com.brarilia.oauth2.model.listener;

import com.android.volley.VolleyError;
import org.json.JSONObject;

/** Receives the parsed reply of a network request, or its error. */
public interface NetworkResultListener {
    void executeOnSuccess(JSONObject response);
    void executeOnError(VolleyError error);
}
