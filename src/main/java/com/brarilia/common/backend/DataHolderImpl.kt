package com.brarilia.common.backend

import android.os.SystemClock
import com.brarilia.oauth2.model.listener.OAuthDataHolder

/**
 * Only the token and expiration fields change through the save methods; user, device and app
 * instance data passed to them are discarded.
 */
internal class DataHolderImpl : OAuthDataHolder {
    override fun saveUserData(userData: String) {
    }

    override fun saveDeviceData(deviceData: String) {
    }

    override fun saveAppInstance(appInstance: String) {
    }

    override var savedDate: Long = 0L

    override var anonymousAccessToken: String = ""

    override var permanentAccessToken: String = ""

    override var refreshToken: String? = null

    /**
     * savedDate is stamped with milliseconds since boot, not wall-clock time, so it resets on
     * reboot. Gson writes the backing field directly, so JSON input leaves savedDate as given.
     */
    override var expirationDate: Long = 0L
        set(value) {
            field = value
            savedDate = SystemClock.elapsedRealtime()
        }

    override var appInstance: String? = null

    override var appInstanceId: String = ""

    override var oEdeviceId: String? = null

    override var hardwareId: String? = null

    override var oEuserId: String? = null

    override var fcmToken: String? = null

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
