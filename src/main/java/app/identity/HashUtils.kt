package app.identity

import java.security.MessageDigest

/**
 * Provides Hash functions
 *
 */
object HashUtils {
    private val TAG: String = "HashUtility"
    /**
     * Generate SHA1 hash from String
     *
     * @param value
     * the string that will be hashed
     *
     * @return the hashed string
     */
    fun sha1(value: String): String {
        return hash("SHA-1", value)
    }

    private fun hash(algorithm: String, value: String): String {
        val messageDigest: MessageDigest = MessageDigest.getInstance(algorithm)
        // Kotlin's toByteArray encodes as UTF-8.
        val sha1hash: ByteArray = messageDigest.digest(value.toByteArray())
        return convertToHex(sha1hash)
    }

    private fun convertToHex(data: ByteArray): String {
        // Two characters per byte: SHA-1's 20 bytes give 40.
        val builder: StringBuilder = StringBuilder(data.size * 2)
        for (b: Byte in data) {
            // High nibble first. Masking with 0xf strips sign extension, so byte -1 gives "ff".
            builder.append("0123456789abcdef"[b.toInt() shr 4 and 0xf])
            builder.append("0123456789abcdef"[b.toInt() and 0xf])
        }
        return builder.toString()
    }
}
