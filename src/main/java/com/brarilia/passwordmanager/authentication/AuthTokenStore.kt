/*
 * Reads and wipes the stored sign-in data: tokens and the user id live in SettingsStore, while
 * login state and expiry values sit in AppPreferences, reached through the application instance.
 * Clearing writes an empty string or zero rather than removing a key, so the token getters
 * afterwards return the same empty value they use as a default.
 */
package com.brarilia.passwordmanager.authentication

import android.annotation.SuppressLint
import app.security2.SettingsStore
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.PManagerApplication

@SuppressLint("StaticFieldLeak")
object AuthTokenStore {

    /**
     * Calls every clear method below; their order does not matter because each one writes
     * different keys.
     */
    fun clearAll() {
        clearAnonymousPermToken()
        clearPermanentToken()
        clearRefreshToken()
        clearLoginState()
        clearExpiresIn()
        clearExpiresAt()
        clearProfile()
        clearUserId()
    }

    fun clearProfile() {
        SettingsStore.setRegisteredServerDeviceId("")
        SettingsStore.setUserProfile("")

    }

    fun clearUserId() {
        SettingsStore.putSetting("user_id", "")
    }

    /**
     * The expiry time is reset by saving date zero.
     */
    fun clearExpiresAt() {
        AppPreferences.setSavedDate(PManagerApplication.instance, 0)
    }

    fun clearRefreshToken() {
        SettingsStore.putSetting("refresh_token", "")
    }

    fun clearPermanentToken() {
        SettingsStore.putSetting("permanent_token", "")
    }

    fun clearAnonymousPermToken() {
        SettingsStore.putSetting("settingsAnonymousPermToken", "")
    }

    fun getRefreshToken(): String = SettingsStore.getSetting("refresh_token", "")

    fun getPermanentToken(): String = SettingsStore.getSetting("permanent_token", "")

    /**
     * Resets the stored expires-in value to zero, which getExpiresIn then reads back.
     */
    fun clearExpiresIn() = AppPreferences.setExpiresIn(PManagerApplication.instance, 0)

    fun clearLoginState() {
        AppPreferences.setAppInstanceJson(PManagerApplication.instance, "")
    }

    fun getAnonymousPermToken(): String = SettingsStore.getSetting("settingsAnonymousPermToken", "")
    fun getExpiresIn(): Long = AppPreferences.getExpiresIn(PManagerApplication.instance).toLong()
}
