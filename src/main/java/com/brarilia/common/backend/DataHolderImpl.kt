/*
 * In-memory OAuthDataHolder that ActivePingWorker fills from JSON with Gson. The token, refresh
 * token and expiration date can also change through the save methods. The user, device and app
 * instance save methods discard their argument, so those values only ever come from the
 * deserialized fields.
 */
package com.brarilia.common.backend

import android.os.SystemClock
import com.brarilia.oauth2.model.listener.OAuthDataHolder

internal class DataHolderImpl : OAuthDataHolder {
    override fun saveUserData(userData: String) {
    }

    override fun saveDeviceData(deviceData: String) {
    }

    override fun saveAppInstance(appInstance: String) {
    }

    private var savedDate: Long = 0L

    private var anonymousAccessToken: String = ""

    private var permanentAccessToken: String = ""

    private var refreshToken: String? = null

    /**
     * Assigning through this property also stamps savedDate with SystemClock.elapsedRealtime(), in
     * milliseconds since boot. Gson writes the backing field directly, so a deserialized object
     * keeps the savedDate from its JSON.
     */
    private var expirationDate: Long = 0L
        set(value) {
            field = value
            savedDate = SystemClock.elapsedRealtime()
        }

    /**
     * appInstance, the ids below and fcmToken have no setter here, so their values come only from
     * deserialization.
     */
    private var appInstance: String? = null

    private var appInstanceId: String = ""

    private var oEdeviceId: String? = null

    private var hardwareId: String? = null

    private var oEuserId: String? = null

    private var fcmToken: String? = null

    override fun getSavedDate() = savedDate
    override fun getAnonymousAccessToken() = anonymousAccessToken
    override fun getPermanentAccessToken() = permanentAccessToken
    override fun getRefreshToken() = refreshToken
    override fun getExpirationDate() = expirationDate
    override fun getAppInstance() = appInstance
    override fun getAppInstanceId() = appInstanceId
    override fun getOEdeviceId() = oEdeviceId
    override fun getHardwareId() = hardwareId
    override fun getOEuserId() = oEuserId
    override fun getFcmToken() = fcmToken

    override fun savePermanentAnonymousAccessToken(token: String) {
        anonymousAccessToken = token
    }

    override fun savePermanentAccessToken(token: String) {
        permanentAccessToken = token
    }

    override fun saveRefreshToken(token: String) {
        refreshToken = token
    }

    override fun saveExpirationDate(date: Long) {
        expirationDate = date
    }
}
