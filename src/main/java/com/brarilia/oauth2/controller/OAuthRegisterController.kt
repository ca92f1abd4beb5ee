/*
 * Registers an account for a caller that already holds an anonymous OAuth token, then goes
 * straight on to an email/password login. registerUser reads the token from the OAuthDataHolder
 * and sends the creation request through NetworkManager. On success it saves the returned user
 * JSON to that holder and hands off to LoginController with the constructor's credentials and
 * autoLogin flag. Creation outcomes go to the UserCreationListener and login outcomes to the
 * AuthenticationListener, and login errors are also sent back to the creation listener.
 */
package com.brarilia.oauth2.controller

import android.text.TextUtils
import app.identity.OAuthHelper
import app.identity.OAuthJsonParser
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.UserCreationListener
import network.NetworkManager
import org.json.JSONObject

class OAuthRegisterController(
        private val anonymousUser: User,
        private val email: String,
        private val password: String,
        private val authenticationListener: AuthenticationListener,
        private val userCreationListener: UserCreationListener,
        private val dataHolder: OAuthDataHolder,
        private val autoLogin: Boolean) {

    private val tag = OAuthRegisterController::class.java.simpleName

    fun registerUser(user: User) {
        val token = dataHolder.getAnonymousAccessToken()
        // OAuth initialization must have stored the anonymous token first; a null or empty token
        // throws here before any request is made, which keeps the !! below from failing.
        if (TextUtils.isEmpty(token)) {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }
        val oauthToken = OAuthHelper.bearerToken(token!!)
        anonymousUser.email = email
        anonymousUser.password = password
        NetworkManager.createAnonymousUser(oauthToken, user, object : NetworkResultListener {

            override fun executeOnSuccess(response: JSONObject) {
                //parse response for errors
                if (OAuthJsonParser.hasValidData(response)) {
                    dataHolder.saveUserData(response.toString())
                    userCreationListener.onUserCreationSuccess()
                    // now initiate login request
                    val loginController = LoginController(dataHolder, autoLogin)
                    loginController.loginWithEmailPassword(email, password,
                            null, false, null,
                            authenticationListener, object : UserCreationListener {
                        override fun onUserCreationSuccess(response: JSONObject?) {}

                        override fun onUserCreationError(error: VolleyError?) {
                            userCreationListener.onUserCreationError(error)
                        }
                    }, null)
                } else {
                    // Data that fails the parser's check is reported with a null error, unlike
                    // transport failures, which carry the VolleyError.
                    userCreationListener.onUserCreationError(null)
                }
            }

            override fun executeOnError(error: VolleyError) {
                userCreationListener.onUserCreationError(error)
            }
        })
    }
}
