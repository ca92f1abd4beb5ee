/*
 * Registers, looks up and updates the app instance record on the server through NetworkManager,
 * using an authorisation value the caller passes in with each request. All three methods follow
 * one pattern: build a body or query, send it, and when the reply passes
 * OAuthJsonParser.hasValidData, store the whole reply JSON as a string through
 * dataHolder.saveAppInstance before telling the caller. The class keeps no request state, so calls
 * are independent and results arrive only through the listener passed to each call.
 */
package com.brarilia.oauth2.controller

import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.AppInstanceUpdateListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OauthInitListener
import app.identity.JsonApiGenerator
import app.identity.OAuthHelper
import app.identity.OAuthJsonParser
import network.NetworkManager
import org.json.JSONObject

class AppInstanceController {

    private val tag = "AppInstanceController"

    fun createAnonymousAppInstance(authorisation: String, appAcronym: String, deviceId: String, userId: String, fcmToken: String?, dataHolder: OAuthDataHolder, initListener: OauthInitListener) {
        // The first and fifth arguments are passed as null, so the anonymous instance body carries
        // only the device id, app acronym, user id and the optional FCM token.
        val jsonBody = JsonApiGenerator.buildRegistrationJson(null, deviceId, appAcronym, userId, null, fcmToken)
        NetworkManager.createAppInstance(authorisation, jsonBody, object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                if (OAuthJsonParser.hasValidData(response)) {
                    dataHolder.saveAppInstance(response.toString())
                    initListener.onInitSuccess()
                } else {
                    // A reply without valid data gives onInitError with a null error and no step
                    // label, unlike the request failure below, which passes the VolleyError and
                    // the label "create_anonym_app_instance".
                    initListener.onInitError(null)
                }
            }

            override fun executeOnError(error: VolleyError) {
                val (responseBody, status, code) = OAuthHelper.parseErrorFields(error)
                initListener.onInitError(error, "create_anonym_app_instance")
            }
        })
    }

    fun fetchAppInstance(authorisation: String, appAcronym: String, appService: String,
                         deviceId: String, dataHolder: OAuthDataHolder, networkResultListener: NetworkResultListener?,
                         oauthInitListener: OauthInitListener?) {
        // Build filter[app.service] and filter[device] params.
        val filterRequest =
                "filter[app.service]=" + appService.toLowerCase() + "&filter[device]=" + deviceId
        NetworkManager.fetchAppInstances(authorisation, filterRequest, object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                if (OAuthJsonParser.hasValidData(response)) {
                    dataHolder.saveAppInstance(response.toString())
                    networkResultListener?.executeOnSuccess(response)
                } else {
                    // Invalid data is reported only to oauthInitListener, and
                    // networkResultListener gets no call in that case; both listeners are
                    // optional, so with both null the only effect is whether the instance was
                    // stored.
                    oauthInitListener?.onInitError(null)
                }
            }

            override fun executeOnError(error: VolleyError) {
                val (responseBody, status, code) = OAuthHelper.parseErrorFields(error)
                networkResultListener?.executeOnError(error)
            }

        })
    }

    fun updateAppInstanceState(authorisation: String, id: String, dataHolder: OAuthDataHolder, listener: AppInstanceUpdateListener) {
        // The body is built with no arguments, so it holds only what JsonApiGenerator produces by
        // default; the instance id goes to NetworkManager as a separate argument.
        val jsonBody = JsonApiGenerator.buildRegistrationJson()
        NetworkManager.updateAppInstance(authorisation, id, jsonBody, object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                if (OAuthJsonParser.hasValidData(response)) {
                    dataHolder.saveAppInstance(response.toString())
                    listener.onUpdateSuccess()
                } else {
                    listener.onUpdateError()
                }
            }

            override fun executeOnError(error: VolleyError) {
                val (responseBody, status, code) = OAuthHelper.parseErrorFields(error)
                listener.onUpdateError()
            }
        })
    }
}
