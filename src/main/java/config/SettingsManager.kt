package config

/**
 * Process-wide switch for the app's settings handling, turned on at start-up.
 */
class SettingsManager private constructor() {

    var isEnabled = false
        private set

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    companion object {
        private val instance = SettingsManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
