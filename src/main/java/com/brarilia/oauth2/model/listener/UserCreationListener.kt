/*
 * Callback pair for a user creation outcome: an optional JSON response on success, a nullable
 * Volley error on failure.
 */
package com.brarilia.oauth2.model.listener

import com.android.volley.VolleyError

import org.json.JSONObject

interface UserCreationListener {
    /**
     * notify when user was created
     */
    fun onUserCreationSuccess(response: JSONObject? = null)
    fun onUserCreationError(error: VolleyError?)
}
