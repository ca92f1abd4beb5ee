/*
 * Reads and updates the device card for one access token and keeps the latest reply in dataHolder.
 * Each method refuses to run on an empty token, wraps it with OAuthHelper.bearerToken, sends one
 * NetworkManager request and, when the reply passes OAuthJsonParser.hasValidData, saves the reply
 * JSON as a string through saveDeviceData before calling onDeviceCreationSuccess. Replies without
 * valid data give onDeviceCreationError(null) and request failures pass the VolleyError, so a null
 * error means a reply arrived but was rejected.
 */
package com.brarilia.oauth2.controller

import android.text.TextUtils
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import app.identity.JsonApiGenerator
import app.identity.OAuthHelper
import app.identity.OAuthJsonParser
import network.NetworkManager
import org.json.JSONObject

class DeviceController(private val token: String, val dataHolder: OAuthDataHolder) {

    private val tag = "DeviceController"

    fun createDevice(deviceCreationListener: DeviceCreationListener) {
        // The check runs before any request, so an empty token fails at the call site with an
        // exception rather than through the listener.
        if (TextUtils.isEmpty(token)) {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }

        val bearerToken = OAuthHelper.bearerToken(token)

        // Only the bearer token is sent, with no body; the device data saved is whatever this call
        // returns.
        NetworkManager.fetchMyDevice(
                bearerToken,
                object : NetworkResultListener {
                    override fun executeOnSuccess(response: JSONObject) {
                        if (OAuthJsonParser.hasValidData(response)) {
                            dataHolder.saveDeviceData(response.toString())
                            deviceCreationListener.onDeviceCreationSuccess()
                        } else {
                            deviceCreationListener.onDeviceCreationError(null)
                        }
                    }

                    override fun executeOnError(error: VolleyError) {
                        deviceCreationListener.onDeviceCreationError(error)
                    }
                })
    }

    /**
     * Updates the hardware id of the given device card.
     */
    fun updateDevice(deviceId: String, hardwareId: String, deviceCreationListener: DeviceCreationListener) {
        if (TextUtils.isEmpty(token)) {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }

        val bearerToken = OAuthHelper.bearerToken(token)
        val jsonBody = JsonApiGenerator.buildDeviceJson(deviceId, hardwareId)
        NetworkManager.updateDevice(bearerToken, deviceId, jsonBody, object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                if (OAuthJsonParser.hasValidData(response)) {
                    dataHolder.saveDeviceData(response.toString())
                    deviceCreationListener.onDeviceCreationSuccess()
                } else {
                    deviceCreationListener.onDeviceCreationError(null)
                }
            }

            override fun executeOnError(error: VolleyError) {
                deviceCreationListener.onDeviceCreationError(error)
            }

        })
    }
}
