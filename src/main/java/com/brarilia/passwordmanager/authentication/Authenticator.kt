/*
 * Runs sign-in, registration and profile-update requests through ConnectClient and turns each
 * reply into an AuthEvent passed to the caller's callback. The login methods first build optional
 * request headers with buildHeaders. Every successful response, from any flow, goes through
 * processAuthResponse, which stores the server device id in SettingsStore, builds a UserProfile
 * and picks SignedIn or ConnectError from the user's compliance attributes. Error responses are
 * forwarded inside ConnectError, and a response that is neither Success nor Error produces no
 * callback.
 */
package com.brarilia.passwordmanager.authentication

import com.brarilia.connect.ConnectClient
import com.google.gson.Gson
import api.model.AuthResources
import api.model.Result2 as Result
import api.model.UserResourceDescriptor
import app.security2.SettingsStore
import com.brarilia.oauth2.model.UserProfile

/**
 * Keeps no state of its own; the device id is written to SettingsStore and every result goes out
 * through callbacks.
 */
class Authenticator {

    /**
     * Common headers builder (OTP, trusted browser, token)
     */
    fun buildHeaders(otp: String?, trusted: Boolean?, token: String?): Map<String, String> {
        // Only non-null arguments add headers, so all nulls give an empty map. trusted adds its
        // three headers only when it is exactly true, so null and false behave alike.
        val headers = mutableMapOf<String, String>()
        if (otp != null) {
            headers["x-brarilia-otp"] = otp
        }
        if (trusted == true) {
            headers["x-brarilia-os"] = "android"
            headers["x-brarilia-browser"] = "mobile"
            headers["x-brarilia-browser-trusted"] = "true"
        }
        if (token != null) {
            headers["x-brarilia-token"] = token
        }
        return headers
    }

    /**
     * Process auth response into domain model
     */
    private fun processAuthResponse(
        result: Result.Success<AuthResources>,
        callback: (AuthEvent) -> Unit
    ) {
        // The device id is stored before the profile is checked, so it is saved even when the
        // response is then reported as an error. A missing id is stored as an empty string.
        val deviceId = result.result.device.data?.id
        SettingsStore.setRegisteredServerDeviceId(deviceId ?: "")

        // The user descriptor is serialised to JSON with Gson and passed to UserProfile. Any
        // exception there gives a null profile and error code -1.
        val profile = runCatching { UserProfile(Gson().toJson(result.result.user)) }.getOrNull()
        if (profile == null) {
            callback(AuthEvent.ConnectError(Result.Error("-1")))
            return
        }

        val attrs = result.result.user.data?.attributes
        // Checks run in order. A verified compliance date decides alone: sign-in follows only when
        // statusUsComplianceApproved is exactly true, and otherwise the result is 451. Without
        // that date, a request date alone signs in. With neither, the missing fields are reported.
        when {
            attrs?.statusUsComplianceVerifiedDate != null -> {
                // attrs is non-null in this branch because the safe call returned a non-null date.
                if (attrs.statusUsComplianceApproved == true) {
                    callback(
                        AuthEvent.SignedIn(
                            profile,
                            message = result.result.trustedToken
                        )
                    )
                } else {
                    callback(AuthEvent.ConnectError(Result.Error("451")))
                }
            }

            attrs?.statusUsComplianceRequested != null -> {
                callback(
                    AuthEvent.SignedIn(
                        profile,
                        message = result.result.trustedToken
                    )
                )
            }

            else -> {
                // Neither compliance date nor request present: report the missing profile fields
                val userResource: UserResourceDescriptor = result.result.user
                // The missing-field data is serialised to JSON and passed as the error's second
                // argument with code 10001, so the caller receives it in place of a profile.
                val missingFields = ProfileMissingFields(userResource)
                callback(
                    AuthEvent.ConnectError(
                        Result.Error(
                            "10001",
                            Gson().toJson(missingFields, ProfileMissingFields::class.java)
                        )
                    )
                )
            }
        }
    }

    fun performAppleAuth(
        appleToken: String,
        redirectUri: String,
        authCode: String?,
        state: String?,
        otp: String?,
        trusted: Boolean?,
        token: String?,
        callback: (AuthEvent) -> Unit
    ) {
        val headers = buildHeaders(otp, trusted, token)
        // The trustedToken from a successful response becomes the SignedIn message, while the
        // token argument here is only sent as a request header.
        ConnectClient.loginWithApple(
            appleToken,
            redirectUri,
            authCode,
            state,
            headers
        ) { response ->
            if (response is Result.Success) {
                processAuthResponse(response, callback)
            } else if (response is Result.Error) {
                callback(AuthEvent.ConnectError(response))
            }
        }
    }

    fun performGoogleAuth(
        googleToken: String,
        authCode: String?,
        state: String?,
        otp: String?,
        trusted: Boolean?,
        token: String?,
        callback: (AuthEvent) -> Unit
    ) {
        val headers = buildHeaders(otp, trusted, token)
        ConnectClient.loginWithGoogle(
            googleToken,
            authCode,
            state,
            headers
        ) { response ->
            if (response is Result.Success) {
                processAuthResponse(response, callback)
            } else if (response is Result.Error) {
                callback(AuthEvent.ConnectError(response))
            }
        }
    }

    fun performFacebookAuth(
        facebookToken: String,
        authCode: String?,
        state: String?,
        otp: String?,
        trusted: Boolean?,
        token: String?,
        callback: (AuthEvent) -> Unit
    ) {
        val headers = buildHeaders(otp, trusted, token)
        ConnectClient.loginWithFacebook(
            facebookToken,
            authCode,
            state,
            headers
        ) { response ->
            if (response is Result.Success) {
                processAuthResponse(response, callback)
            } else if (response is Result.Error) {
                callback(AuthEvent.ConnectError(response))
            }
        }
    }

    /**
     * updateUser flow with callbacks
     */
    fun updateUser(
        userId: String?,
        firstName: String?,
        lastName: String?,
        onResult: (AuthEvent) -> Unit
    ) {
        // updateUser sends no headers. Its success goes through the same compliance checks as a
        // login, so a user without compliance attributes also gets error 10001 here.
        ConnectClient.updateUser(userId, firstName, lastName) { response ->
            if (response is Result.Success) {
                processAuthResponse(response) { newEvent ->
                    onResult(newEvent)
                }
            } else if (response is Result.Error) {
                onResult(AuthEvent.ConnectError(response))
            }
        }
    }


    /**
     * Email registration
     */
    fun performEmailRegister(
        firstName: String,
        lastName: String,
        country: String,
        email: String,
        password: String,
        onEvent: (AuthEvent) -> Unit
    ) {
        // Registration sends no headers, no authCode and no state. A new user is signed in only if
        // the response already carries a compliance date or request.
        ConnectClient.registerWithEmail(
            firstName,
            lastName,
            country,
            email,
            password
        ) { response ->
            if (response is Result.Success) {
                processAuthResponse(response, onEvent)
            } else if (response is Result.Error) {
                onEvent(AuthEvent.ConnectError(response))
            }
        }
    }

    /**
     * Email (credentials) login
     */
    fun performEmailLogin(
        email: String,
        password: String,
        authCode: String?,
        state: String?,
        otp: String?,
        trusted: Boolean?,
        token: String?,
        callback: (AuthEvent) -> Unit
    ) {
        // Email login passes authCode, state and the built headers in the same way as the other
        // login methods.
        val headers = buildHeaders(otp, trusted, token)
        ConnectClient.loginWithEmail(
            email,
            password,
            authCode,
            state,
            headers
        ) { response ->
            if (response is Result.Success) {
                processAuthResponse(response, callback)
            } else if (response is Result.Error) {
                callback(AuthEvent.ConnectError(response))
            }
        }
    }

    companion object
}
