package crypto

/**
 * Whether the crypto code may write debug logs; on only in debug builds.
 */
object CryptoLog {
    @JvmStatic
    var isEnabled = false
        private set

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }
}
