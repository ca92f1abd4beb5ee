/*
 * Signs a user in with either email and password or a third-party token and grant type,
 * authorising the request with the anonymous token already held in dataHolder. Both paths hand the
 * reply to LoginResultListener, which passes on any trusted token key, parses the tokens into
 * dataHolder, then fetches the user and the device with the new permanent token; onAuthSuccess
 * comes only after all of these succeed. Trusted-token handling is skipped when no
 * TrustedTokenListener is given.
 */
package com.brarilia.oauth2.controller

import android.text.TextUtils
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.TrustedTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import app.identity.OAuthHelper
import app.identity.OAuthJsonParser
import network.NetworkManager
import org.json.JSONObject

class LoginController(private val dataHolder: OAuthDataHolder, private val hardwareIdMigrationNeeded: Boolean?) {

    private val tag = "LoginController"

    fun loginWithEmailPassword(email: String, password: String, otp: String? = null,
                               trustDevice: Boolean = false, captchaToken: String? = null,
                               authenticationListener: AuthenticationListener,
                               userCreationListener: UserCreationListener,
                               trustedTokenListener: TrustedTokenListener? = null) {
        // Both login methods need the anonymous token stored by an earlier OAuth initialization,
        // because it authorises the login request itself.
        val anonymousAccessToken = dataHolder.anonymousAccessToken
        if (TextUtils.isEmpty(anonymousAccessToken)) {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }
        val bearerToken = OAuthHelper.bearerToken(anonymousAccessToken)
        // Any trusted token the caller already holds is read before the request and sent with it;
        // with no listener, none is sent.
        val trustedToken = trustedTokenListener?.onTrustedTokenRetrieved()

        NetworkManager.fetchEmailLoginToken(
                bearerToken, email, password, otp, trustedToken, trustDevice, captchaToken,
                LoginResultListener(dataHolder, authenticationListener, userCreationListener, trustedTokenListener))
    }

    fun loginWithFbOrGoogle(authToken: String, grantType: String, otp: String?,
                            trustDevice: Boolean, authenticationListener: AuthenticationListener,
                            userCreationListener: UserCreationListener,
                            trustedTokenListener: TrustedTokenListener?) {
        val anonymousAccessToken = dataHolder.anonymousAccessToken
        if (TextUtils.isEmpty(anonymousAccessToken)) {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }
        val bearerToken = OAuthHelper.bearerToken(anonymousAccessToken)
        val trustedToken = trustedTokenListener?.onTrustedTokenRetrieved()

        NetworkManager.fetchAccessTokenWithGrant(
                bearerToken, authToken, trustedToken, grantType, otp, trustDevice,
                LoginResultListener(dataHolder, authenticationListener, userCreationListener, trustedTokenListener))
    }

    class LoginResultListener(private val dataHolder: OAuthDataHolder,
                              private val authenticationListener: AuthenticationListener,
                              private val userCreationListener: UserCreationListener,
                              private val trustedTokenListener: TrustedTokenListener?) : NetworkResultListener {

        override fun executeOnError(error: VolleyError) {
            // A failed login request goes straight to onAuthError; no user or device step runs and
            // userCreationListener is not called.
            authenticationListener.onAuthError(error)
        }

        override fun executeOnSuccess(response: JSONObject) {
            val trustedTokenKey = OAuthJsonParser.getTrustedTokenKey(response)
            // An empty key means the reply carried none, so the listener is not told.
            if (trustedTokenKey.isNotEmpty()) {
                trustedTokenListener?.onTrustedTokenReceived(trustedTokenKey)
            }

            // Parsing writes into dataHolder, and the code below reads the permanent token back
            // from it, so this call must come before that read.
            OAuthJsonParser.parseToken(response, dataHolder)

            // Also user card creation and device card creation needs to be finished here,
            // before responding to auth listener of successful authentication.
            dataHolder.permanentAccessToken?.also { permanentToken ->
                if (permanentToken.isEmpty()) {
                    // If parsing left no permanent token (null or empty), onAuthError is called
                    // and no user or device step runs.
                    authenticationListener.onAuthError(VolleyError("No permanent access token in login response"))
                    // Because also is inline, this return leaves executeOnSuccess itself, so the
                    // elvis branch below does not report a second error.
                    return
                }
                val userController = UserController(dataHolder.permanentAccessToken)
                userController.fetchUser(object : UserCreationListener {
                    override fun onUserCreationSuccess(response: JSONObject?){

                        // userCreationListener hears of the user before the device step starts, so
                        // it is told of success even if the device step later fails.
                        userCreationListener.onUserCreationSuccess()

                        // The device step uses the permanent token just parsed, not the anonymous
                        // token the login request used.
                        val deviceController = DeviceController(dataHolder.permanentAccessToken, dataHolder)
                        deviceController.createDevice(object : DeviceCreationListener {
                            override fun onDeviceCreationSuccess() {
                                authenticationListener.onAuthSuccess()
                            }

                            override fun onDeviceCreationError(error: VolleyError?) {
                                // A device response without valid data (null error) is reported
                                // to onAuthError as a VolleyError as well.
                                authenticationListener.onAuthError(error ?: VolleyError("Device creation returned no valid data"))
                            }
                        })
                    }

                    override fun onUserCreationError(error: VolleyError?) {
                        // A user fetch failure goes only to userCreationListener;
                        // authenticationListener receives no callback in that case.
                        userCreationListener.onUserCreationError(error)
                    }

                }, dataHolder)

            } ?: authenticationListener.onAuthError(VolleyError("No permanent access token in login response"))
        }

    }
}
