/*
 * Refreshes stored tokens and moves an existing account onto the current device setup by chaining
 * asynchronous steps, each started from the previous step's success callback. migrateOldAccount
 * runs refreshAccessToken, picks the permanent or anonymous token left in dataHolder, fetches the
 * user with UserController, fetches the device with DeviceController and, when a new hardware id
 * differs from the stored one, finishes with migrateHardwareId. Errors from these steps reach the
 * OAuthMigrationListener, if one is given, as a VolleyError (an empty one when none exists) plus a
 * label naming the failed step; success passes back the access token used.
 */
package com.brarilia.oauth2.controller

import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OAuthMigrationListener
import com.brarilia.oauth2.model.listener.RefreshTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import app.identity.OAuthHelper
import app.identity.OAuthJsonParser
import network.NetworkManager
import org.json.JSONObject

class MigrationController {

    val tag = "MigrationController"

    /**
     * The default listener captures isPermanent, dataHolder and refreshTokenListener; a caller
     * that passes its own networkResultListener receives the raw reply, and refreshTokenListener
     * is then never called.
     */
    fun refreshAccessToken(
            refreshToken: String,
            isPermanent: Boolean,
            dataHolder: OAuthDataHolder,
            refreshTokenListener: RefreshTokenListener,
            networkResultListener: NetworkResultListener = object : NetworkResultListener {
                override fun executeOnSuccess(response: JSONObject) {
                    // A permanent refresh counts as success only if parsing left a non-empty
                    // permanent token, otherwise onRefreshTokenError gets null; an anonymous
                    // refresh is reported as success right after parsing, with no check.
                    if (isPermanent) {
                        OAuthJsonParser.parseToken(response, dataHolder)
                        if (dataHolder.permanentAccessToken.isNullOrEmpty()) {
                            refreshTokenListener.onRefreshTokenError(null)
                        } else {
                            refreshTokenListener.onRefreshTokenSuccess(dataHolder)
                        }
                    } else {
                        OAuthJsonParser.parseAnonymousToken(response, dataHolder)
                        refreshTokenListener.onRefreshTokenSuccess(dataHolder)
                    }
                }

                override fun executeOnError(error: VolleyError) {
                    refreshTokenListener.onRefreshTokenError(error)
                }
            }
    ) {
        NetworkManager.fetchRefreshAccessToken(refreshToken,
                networkResultListener = networkResultListener)
    }

    /**
     * Updates the hardware id of the stored device card. An error with code 1100
     * is reported as success.
     */
    fun migrateHardwareId(accessToken: String, newHardwareId: String,
                          dataHolder: OAuthDataHolder,
                          oauthMigrationListener: OAuthMigrationListener?) {
        // The device card updated is the one whose id is stored in dataHolder, not one passed in;
        // the access token given here authorises the update.
        val deviceId = dataHolder.oEdeviceId
        val deviceController = DeviceController(accessToken, dataHolder)
        deviceController.updateDevice(deviceId, newHardwareId, object : DeviceCreationListener {
            override fun onDeviceCreationSuccess() {
                oauthMigrationListener?.oauthMigrationListenerSuccess(accessToken)
            }

            override fun onDeviceCreationError(error: VolleyError?) {
                // A null error, meaning a response without valid data, is reported as an error.
                if (error == null) {
                    oauthMigrationListener?.oauthMigrationListenerError(VolleyError(), "migrate_hardware_id")
                }
                error?.let {
                    // Only the third parsed field, code, is consulted, and it is compared with the
                    // string "1100"; any other value, including a missing one, forwards the
                    // original error.
                    val (responseBody, status, code) = OAuthHelper.parseErrorFields(error)
                    if (code == "1100") {
                        // Error code 1100 is treated as success.
                        oauthMigrationListener?.oauthMigrationListenerSuccess(accessToken)
                    } else {
                        oauthMigrationListener?.oauthMigrationListenerError(error, "migrate_hardware_id")
                    }
                }
            }
        })
    }

    fun migrateOldAccount(refreshToken: String, isPermanent: Boolean, newHardwareId: String?,
                          dataHolder: OAuthDataHolder, oauthMigrationListener: OAuthMigrationListener?) {

        this.refreshAccessToken(refreshToken, isPermanent, dataHolder, object : RefreshTokenListener {
            override fun onRefreshTokenSuccess(dataHolder: OAuthDataHolder) {
                // On success token refreshed.
                // Lets create the user.
                val accessToken = if (dataHolder.permanentAccessToken.isEmpty()) {
                    dataHolder.anonymousAccessToken
                } else {
                    dataHolder.permanentAccessToken
                }

                val userController = UserController(accessToken)
                userController.fetchUser(object : UserCreationListener {
                    override fun onUserCreationSuccess(response: JSONObject?) {

                        // Lets create user device card.
                        val innnerDeviceController = DeviceController(accessToken, dataHolder)
                        innnerDeviceController.createDevice(object : DeviceCreationListener {
                            override fun onDeviceCreationSuccess() {

                                // Now update the hardware id.
                                if (newHardwareId == null) {
                                    // No new hardware id, hence reporting migration success.
                                    oauthMigrationListener?.oauthMigrationListenerSuccess(accessToken)
                                }
                                // A new hardware id is compared with the one stored in dataHolder:
                                // for stored "h1" and new "h2" the device card is updated through
                                // migrateHardwareId, which then reports the outcome; for equal ids
                                // the migration ends here as a success.
                                newHardwareId?.let {
                                    if (newHardwareId != dataHolder.hardwareId) {
                                        this@MigrationController.migrateHardwareId(accessToken,
                                                newHardwareId, dataHolder, oauthMigrationListener)
                                    } else {
                                        // App is using same hardware id, hence reporting migration
                                        // success.
                                        oauthMigrationListener?.oauthMigrationListenerSuccess(accessToken)
                                    }
                                }

                            }

                            override fun onDeviceCreationError(error: VolleyError?) {
                                // Null errors are replaced by an empty VolleyError so the listener
                                // always receives a non-null error, and the label names the step
                                // that failed.
                                oauthMigrationListener?.oauthMigrationListenerError(error ?: VolleyError(),
                                        "migrate_old_account_create_device")
                            }

                        })
                    }

                    override fun onUserCreationError(error: VolleyError?) {
                        // A failed user fetch stops the chain before any device request is made.
                        oauthMigrationListener?.oauthMigrationListenerError(error ?: VolleyError(),
                                "migrate_old_account_create_user")
                    }
                }, dataHolder)
            }

            // A null error, meaning no permanent token was stored, is reported as an error.
            override fun onRefreshTokenError(error: VolleyError?) {
                // The null and non-null branches are exclusive, so each failed refresh makes
                // exactly one error callback.
                if (error == null) {
                    oauthMigrationListener?.oauthMigrationListenerError(
                            VolleyError(), "migrate_old_account_token_refresh")
                }
                error?.let {
                    oauthMigrationListener?.oauthMigrationListenerError(
                            error, "migrate_old_account_token_refresh")
                }
            }

        })

    }
}
