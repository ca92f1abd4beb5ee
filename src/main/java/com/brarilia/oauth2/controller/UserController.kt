/*
 * Fetches the current user record with a token fixed at construction, stores the raw JSON in an
 * OAuthDataHolder and reports the result through a UserCreationListener.
 */
package com.brarilia.oauth2.controller

import android.text.TextUtils
import app.identity.OAuthHelper
import app.identity.OAuthJsonParser
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.UserCreationListener
import network.NetworkManager
import org.json.JSONObject

class UserController(private val token: String) {

    private val tag = UserController::class.java.simpleName


    fun fetchUser(userCreationListener: UserCreationListener, dataHolder: OAuthDataHolder) {
        // The token is checked only when fetchUser runs, not in the constructor, so an empty token
        // shows up as IllegalStateException at call time.
        if (TextUtils.isEmpty(token)) {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }
        val oauthToken = OAuthHelper.bearerToken(this.token)
        NetworkManager.fetchMe(oauthToken, object : NetworkResultListener {

            override fun executeOnSuccess(response: JSONObject) {
                // Valid data is saved as a string before the listener fires, so the holder is
                // already updated when onUserCreationSuccess runs; invalid data reports a null
                // error rather than a VolleyError.
                if (OAuthJsonParser.hasValidData(response)) {
                    dataHolder.saveUserData(response.toString())
                    userCreationListener.onUserCreationSuccess(response)
                } else {
                    userCreationListener.onUserCreationError(null)
                }
            }

            override fun executeOnError(error: VolleyError) {
                userCreationListener.onUserCreationError(error)
            }
        })
    }
}
