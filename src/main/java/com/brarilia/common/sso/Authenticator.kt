/*
 * Performs email login, email registration and Facebook or Google sign-in through ConnectClient,
 * turning each reply into an AuthResult that is passed to the caller's callback. The login-type
 * calls first turn the OTP, browser flag and token into request headers, while registration sends
 * none. Every success goes through handleSuccess, and every client error is wrapped in
 * AuthResult.Failure.
 */
package com.brarilia.common.sso

import com.brarilia.connect.ConnectClient
import api.model.AuthResources
import api.model.Result2 as ConnectResponse
import app.security2.SettingsStore
import com.brarilia.oauth2.model.UserProfile

internal class Authenticator {

    /**
     * Only non-null values become headers, and a null browserValid counts as false. For example,
     * otp "123" with browserValid true gives four entries, while all nulls give an empty map.
     */
    private fun buildHeaders(otpVal: String?, browserValid: Boolean?, token: String?): Map<String, String> {
        val m = mutableMapOf<String, String>()
        otpVal?.let { m.put("x-brarilia-otp", it) }
        if (browserValid == true) {
            m.put("x-brarilia-os", "android")
            m.put("x-brarilia-browser", "mobile")
            m.put("x-brarilia-browser-trusted", "true")
        }
        token?.let { m.put("x-brarilia-token", it) }
        return m
    }

    private fun handleSuccess(responseSuccess: ConnectResponse.Success<AuthResources>, authCallback: (AuthResult) -> Unit) {
        // The device id is stored before the profile is checked, so it changes even when a Failure
        // follows; a missing id stores an empty string.
        val serverDeviceId = responseSuccess.result.device.attributes?.id ?: ""
        SettingsStore.registeredServerDeviceId = serverDeviceId

        // Both branches call the callback exactly once, and the trusted token is passed on
        // unchanged and may be null.
        val userProfile = UserProfile.fromResource(responseSuccess.result.user)
        // No user profile could be built from the response
        if (userProfile == null)
            authCallback(AuthResult.Failure(ConnectResponse.Error("-1")))
        else
            authCallback(AuthResult.Success(userProfile, responseSuccess.result.trustedToken))
    }

    /**
     * partnerId is forwarded to the client as given, null included, alongside the built headers.
     */
    fun performEmailLogin(email: String,
                          password: String,
                          partnerId: String?,
                          otp: String?,
                          browserValid: Boolean?,
                          token: String?,
                          callback: (AuthResult) -> Unit) {

        val headers = buildHeaders(otp, browserValid, token)

        ConnectClient.loginWithEmail(
            email,
            password,
            partnerId,
            headers
        ) { result ->
            when (result) {
                is ConnectResponse.Success -> handleSuccess(result, callback)
                is ConnectResponse.Error -> callback(AuthResult.Failure(result))
            }
        }
    }

    /**
     * Registration sends no headers or partner id, yet its success takes the same path as a login,
     * so it also stores the device id.
     */
    fun performEmailRegister(name: String,
                             email: String,
                             password: String,
                             callback: (AuthResult) -> Unit) {

        ConnectClient.registerWithEmail(
            name,
            email,
            password) { result ->
            when (result) {
                is ConnectResponse.Success -> handleSuccess(result, callback)
                is ConnectResponse.Error -> callback(AuthResult.Failure(result))
            }
        }
    }

    /**
     * The Facebook token is the credential, and the other parameters shape the headers as in email
     * login.
     */
    fun performFacebookAuth(facebookToken: String,
                            partnerId: String?,
                            otp: String?,
                            browserValid: Boolean?,
                            token: String?,
                            callback: (AuthResult) -> Unit) {

        val headers = buildHeaders(otp, browserValid, token)

        ConnectClient.loginWithFacebook(
            facebookToken,
            partnerId,
            headers
        ) { result ->
            when (result) {
                is ConnectResponse.Success -> handleSuccess(result, callback)
                is ConnectResponse.Error -> callback(AuthResult.Failure(result))
            }
        }
    }

    /**
     * This follows the same flow as the Facebook method, using the Google token and client call.
     */
    fun performGoogleAuth(googleToken: String,
                          partnerId: String?,
                          otp: String?,
                          browserValid: Boolean?,
                          token: String?,
                          callback: (AuthResult) -> Unit) {

        val headers = buildHeaders(otp, browserValid, token)

        ConnectClient.loginWithGoogle(
            googleToken,
            partnerId,
            headers
        ) { result ->
            when(result) {
                is ConnectResponse.Success -> handleSuccess(result, callback)
                is ConnectResponse.Error -> callback(AuthResult.Failure(result))
            }
        }
    }

    companion object
}
