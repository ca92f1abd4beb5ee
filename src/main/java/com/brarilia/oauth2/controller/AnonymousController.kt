/*
 * Sets up an anonymous session through a chain of asynchronous network calls. It gets a
 * client-credentials token, creates the anonymous user, registers the device, swaps the temporary
 * token for an anonymous permanent one kept in dataHolder, and then hands off to
 * AppInstanceController. Each step starts the next only from its own success callback, so the
 * order is fixed and createTemporaryToken is the one entry point. A failed step reports to
 * initListener.onInitError and the chain stops there, except for the two server codes each handled
 * in createAnonymousUser and createDevice.
 */
package com.brarilia.oauth2.controller

import com.android.volley.VolleyError
import com.brarilia.oauth2.model.Device
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import app.identity.OAuthHelper
import app.identity.OAuthJsonParser
import network.NetworkManager
import org.json.JSONObject

/**
 * Holds the inputs and callbacks that the whole chain shares; anonymousUser is changed during a
 * retry, so it is not a fixed input.
 */
internal class AnonymousController(
    val anonymousUser: User,
    val device: Device,
    private val appAcronym: String,
    val userCreationListener: UserCreationListener?,
    val deviceCreationListener: DeviceCreationListener?,
    val dataHolder: OAuthDataHolder,
    val initListener: OauthInitListener
) {
    private val tag = "AnonymousController"

    /**
     * Returns at once; the result arrives later through the listener callbacks.
     */
    fun createTemporaryToken() {
        val authService = NetworkManager
        val responseListener = object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                // optString gives an empty string when the key is absent, so a missing token ends
                // up in the empty check below with a null error.
                val token = response.optString("access_token")

                if (token.isNullOrEmpty()) {
                    initListener.onInitError(null)
                    return
                }

                // A token "abc" becomes "Bearer abc" for the user and device calls.
                val accessToken = "Bearer " + token
                createAnonymousUser(accessToken)
            }

            override fun executeOnError(error: VolleyError) {
                val (body, status, code) = OAuthHelper.parseErrorFields(error)
                // The step name tells the listener which stage of the chain failed.
                initListener.onInitError(error, "create_anonym_temp_token")
            }
        }
        authService.fetchClientCredentialsToken(responseListener)
    }

    private fun createAnonymousPermanentToken(accessToken: String) {
        val authService = NetworkManager
        val responseListener = object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                // The parser writes into dataHolder, so success is judged by reading the token
                // back from there rather than from the response.
                OAuthJsonParser.parseAnonymousToken(response, dataHolder)

                val anonymousAccessToken = dataHolder.anonymousAccessToken
                if (anonymousAccessToken.isNullOrEmpty()) {
                    initListener.onInitError(null)
                    return
                }

                // The bearer is rebuilt from the stored permanent token, so later app-instance
                // calls no longer use the temporary one.
                val tokenBearer = "Bearer " + dataHolder.anonymousAccessToken
                createAppInstance(tokenBearer, initListener)
            }

            override fun executeOnError(error: VolleyError) {
                val (body, status, code) = OAuthHelper.parseErrorFields(error)
                initListener.onInitError(error, "create_anonym_permanent_token")
            }
        }
        authService.exchangeAuthorizationCode(accessToken, responseListener)
    }

    /**
     * Passes along whatever ids and FCM token dataHolder holds at this point; the initListener
     * parameter shadows the field of the same name.
     */
    private fun createAppInstance(accessToken: String, initListener: OauthInitListener) {
        val deviceId = dataHolder.oEdeviceId
        val userId = dataHolder.oEuserId
        val token = dataHolder.fcmToken
        AppInstanceController().createAnonymousAppInstance(
            accessToken, appAcronym, deviceId, userId, token, dataHolder, initListener
        )
    }

    private fun createAnonymousUser(accessToken: String) {
        val authService = NetworkManager
        val responseListener = object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                // User data is saved and the listener is told only when the response passes
                // hasValidData.
                if (OAuthJsonParser.hasValidData(response)) {
                    dataHolder.saveUserData(response.toString())
                    userCreationListener?.onUserCreationSuccess(response)
                    // Device registration still uses the temporary client-credentials bearer.
                    createDevice(accessToken, device)
                } else {
                    initListener.onInitError(null)
                }
            }

            override fun executeOnError(error: VolleyError) {
                val (body, status, code) = OAuthHelper.parseErrorFields(error)
                // For status 400 with code 1005, the same request is sent again with the same
                // bearer after the user's language is switched to English.
                if (status == "400" && code == "1005") {
                    // Retry with English as the user's language
                    anonymousUser.language = "en"
                    createAnonymousUser(accessToken)
                } else {
                    userCreationListener?.onUserCreationError(error)
                    initListener.onInitError(null)
                }
            }
        }
        authService.createAnonymousUser(accessToken, anonymousUser, responseListener)
    }

    private fun createDevice(accessToken: String, device: Device) {
        val authService = NetworkManager
        val responseListener = object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                if (OAuthJsonParser.hasValidData(response)) {
                    dataHolder.saveDeviceData(response.toString())
                    deviceCreationListener?.onDeviceCreationSuccess()
                    // The temporary bearer is what gets exchanged for the permanent token.
                    createAnonymousPermanentToken(accessToken)
                } else {
                    initListener.onInitError(null)
                }
            }

            override fun executeOnError(error: VolleyError) {
                val (body, status, code) = OAuthHelper.parseErrorFields(error)
                // With code 1101 the chain goes on to the token exchange, but no device data is
                // saved and deviceCreationListener is not called.
                if (code == "1101") {
                    // Continue the same way as after a successful device creation
                    createAnonymousPermanentToken(accessToken)
                } else {
                    deviceCreationListener?.onDeviceCreationError(error)
                    initListener.onInitError(null)
                }
            }
        }
        authService.registerDevice(accessToken, device, responseListener)
    }
}
