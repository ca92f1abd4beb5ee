package messaging

import app.security2.SettingsStore

/**
 * The push sender id, kept where the registration service reads it (SettingsStore).
 */
object FcmConfig {
    @JvmStatic
    fun setSenderId(senderId: String) = SettingsStore.setGcmSenderId(senderId)
}
