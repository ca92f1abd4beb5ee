/*
 * Collects the app's string-level crypto helpers: hex and Base64 conversion, random keys and IDs,
 * SHA-256 and MD5 digests, and wrappers around PidCrypt. Each wrapper turns its string inputs into
 * UTF-8 bytes, makes one PidCrypt call and reads the returned bytes back as a UTF-8 string.
 * Encoding errors and null results from PidCrypt become a null return, except in decryptField,
 * which throws DecryptionError on an encoding error. The one-line methods near the end only
 * forward to the methods above them, so the behaviour lives in those, and no state is shared
 * between calls.
 */
package app.crypto.keystore

import android.text.TextUtils
import android.util.Log
import codec.Base64Codec
import util.TagCache
import com.brarilia.passwordmanager.encryption.DecryptionError
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.UUID

object CryptoHelper {
    private val TAG = CryptoHelper::class.java.simpleName

    @JvmStatic
    fun encodeHex(bytes: ByteArray): String {
        val hexArray = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')
        // Each byte becomes exactly two uppercase characters; byte -1 masks to 255, and 255 ushr 4
        // = 15 picks 'F' for the high nibble, as does 255 and 0x0F for the low one, giving "FF".
        val hexChars = CharArray(bytes.size * 2)
        for (j in 0 until bytes.size) {
            // The mask stops a negative byte from sign-extending, which would push ushr(4) to an
            // index far beyond 15.
            val value = bytes[j].toInt() and 0xFF
            hexChars[j * 2] = hexArray[value.ushr(4)]
            hexChars[j * 2 + 1] = hexArray[value and 0x0F]
        }
        return String(hexChars)
    }

    // Parses two hex digits per byte; a trailing odd digit is ignored
    @JvmStatic
    fun decodeHex(hex: String): ByteArray {
        val list = ArrayList<Int>()
        var index = 0
        while (index < hex.length - 1) {
            // Each pair is parsed as a base-16 Int in 0..255; a pair that is not hex makes
            // toInt(16) throw NumberFormatException.
            list.add(hex.substring(index, index + 2).toInt(16))
            index += 2
        }
        val iterator = list.iterator()
        val bytes = ByteArray(list.size)
        var position = 0
        while (iterator.hasNext()) {
            // toByte keeps the low 8 bits, so "FF" parses to 255 and is stored as -1, while "0a"
            // becomes 10.
            bytes[position] = iterator.next().toByte()
            position++
        }
        return bytes
    }

    /**
     * Returns null when either argument is null or empty, when UTF-8 encoding fails or when
     * PidCrypt yields no bytes.
     */
    @JvmStatic
    fun decryptKey(secondaryPassword: String?, encrypted: String?): String? {
        return if (!TextUtils.isEmpty(secondaryPassword) && !TextUtils.isEmpty(encrypted)) {
            var key: String? = null
            val secondaryPasswordArray = try {
                secondaryPassword?.toByteArray(charset("UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                null
            }
            if (secondaryPasswordArray != null) {
                val decryptedBytes = PidCrypt.decryptWithPassword(secondaryPasswordArray, null, encrypted)
                if (decryptedBytes != null) {
                    key = String(decryptedBytes)
                }
            }
            key
        } else {
            null
        }
    }

    /**
     * Unlike decryptKey, there is no empty-input check, so empty strings reach PidCrypt unchanged;
     * null comes back only on an encoding error or a null from PidCrypt.
     */
    @JvmStatic
    fun decryptVerifyKey(encVerifyKey: String, key: String): String? {
        Log.d(TAG, "encVerifyKey - $encVerifyKey")
        var verifyKey: String? = null
        val mpArray = try {
            key.toByteArray(charset("UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            null
        }
        if (mpArray != null) {
            val decryptedBytes = PidCrypt.decryptWithPassword(mpArray, null, encVerifyKey)
            if (decryptedBytes != null) {
                verifyKey = String(decryptedBytes)
            }
        }

        return verifyKey
    }

    /**
     * A null plainMessage returns null, while masterPassword is passed on as given, even when
     * null; a null from Base64Codec.encode throws a NullPointerException through !!.
     */
    @JvmStatic
    fun generateEncryptedKey(masterPassword: String?, plainMessage: String?): String? {
        var encryptedBase64 : String? = null
        val plainMessageByte = try {
            plainMessage?.toByteArray(charset("UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            null
        }
        if (plainMessageByte != null) {
            val encryptedKeyBytes = PidCrypt.encryptWithMasterPassword(plainMessageByte, masterPassword, null)
            if (encryptedKeyBytes != null) {
                encryptedBase64 = Base64Codec.encode(encryptedKeyBytes)!!
                Log.d(TAG, "encrypted base64 plainMessage = $encryptedBase64")
            }
        }
        return encryptedBase64
    }
    /**
     * randomHex counts bytes, so the 32 bytes here give 64 lowercase hex characters and the short
     * key's 16 bytes give 32.
     */
    @JvmStatic
    fun generateKey()=
            randomHex(32)
    @JvmStatic
    fun generateShortKey()=
            randomHex(16)

    @JvmStatic
    fun generateUuid(): String = UUID.randomUUID().toString()

    /**
     * Returns the 32-byte digest, or null if no SHA-256 provider exists; reset() is a no-op on a
     * fresh instance.
     */
    @JvmStatic
    fun sha256(password: ByteArray): ByteArray? {
        val digest: MessageDigest
        try {
            digest = MessageDigest.getInstance("SHA-256")
        } catch (e: NoSuchAlgorithmException) {
            return null
        }

        digest.reset()
        return digest.digest(password)
    }

    @JvmStatic
    fun md5Hex(bytes: ByteArray): String? {
        try {
            val md = MessageDigest.getInstance("MD5")
            md.update(bytes)
            val messageDigest = md.digest()
            val hexString = StringBuilder()
            for (aMessageDigest in messageDigest) {
                // toHexString drops leading zeros, so byte 0x0A gives "a", which the loop pads to
                // "0a"; the result is always 32 lowercase characters.
                var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                while (h.length < 2)
                    h = "0$h"
                hexString.append(h)
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            return null
        }

    }

    /**
     * Non-negative bytes are returned unchanged; only negative ones go to TagCache.toUnsignedInt.
     */
    @JvmStatic
    fun toUnsignedInt(x: Byte): Int {
        val b = x.toInt()
        return if (b < 0) TagCache.toUnsignedInt(b).toInt() else b
    }

    /**
     * Lowercase counterpart of encodeHex: bytes 0x0F and 0xA0 give "0fa0".
     */
    fun formatHex(bytes: ByteArray): String {
        val result = StringBuilder(2 * bytes.size)
        for (aByte in bytes) {
            result.append(String.format("%02x", aByte.toInt() and 0xFF))
        }
        return result.toString()
    }

    /**
     * An empty field or the text "null" in any letter case returns null without calling PidCrypt,
     * as does a null from PidCrypt; only an UnsupportedEncodingException becomes a
     * DecryptionError.
     */
    @Throws(DecryptionError::class)
    fun decryptField(salt: String, key: String, encryptedField: String): String? {
        var output: String?
        try {
            output = null
            if (!TextUtils.isEmpty(encryptedField) && !encryptedField.equals("null", true)) {
                val mpArray = key.toByteArray(charset("UTF-8"))
                val decryptedBytes = PidCrypt.decryptWithKeyAndSalt(mpArray, salt, encryptedField)
                if (decryptedBytes != null) {
                    output = String(decryptedBytes)
                }
            }
        } catch (e: UnsupportedEncodingException) {
            throw DecryptionError("Error decrypting field $key: ${e.message}")
        }

        return output
    }

    // Names callers use for the operations above.
    @JvmStatic
    fun encrypt(plainMessage: String?, password: String?): String? = generateEncryptedKey(password, plainMessage)

    @JvmStatic
    fun decrypt(password: String?, encrypted: String?): String? = decryptKey(password, encrypted)

    @JvmStatic
    @Throws(DecryptionError::class)
    fun decrypt(salt: String, key: String, encryptedField: String): String? = decryptField(salt, key, encryptedField)

    @JvmStatic
    fun encryptKey(password: String?, encrypted: String?): String? = decryptKey(password, encrypted)

    @JvmStatic
    fun deriveKey(password: String?, encrypted: String?): String? = decryptKey(password, encrypted)

    @JvmStatic
    fun decryptSecureKey(password: String?, encrypted: String?): String? = decryptKey(password, encrypted)

    @JvmStatic
    fun hash(password: String?, encrypted: String?): String? = decryptKey(password, encrypted)

    @JvmStatic
    fun hash(bytes: ByteArray): ByteArray? = sha256(bytes)

    @JvmStatic
    fun deriveVerifyKey(encVerifyKey: String, key: String): String? = decryptVerifyKey(encVerifyKey, key)

    @JvmStatic
    fun decryptWithKey(encVerifyKey: String, key: String): String? = decryptVerifyKey(encVerifyKey, key)

    @JvmStatic
    fun encode(bytes: ByteArray): String = Base64Codec.encode(bytes)!!

    @JvmStatic
    fun toBytes(hex: String): ByteArray = decodeHex(hex)

    /** A new random file key. */
    @JvmStatic
    fun fileKeyAlias(): String = generateKey()

    /**
     * Both IDs are random 36-character UUID strings.
     */
    @JvmStatic
    fun generateDistinctId(): String = generateUuid()

    @JvmStatic
    fun generateId(): String = generateUuid()

    /**
     * A new SecureRandom is created on each call.
     */
    fun randomHex(length: Int): String {
        val bytes = ByteArray(length)
        SecureRandom().nextBytes(bytes)
        return formatHex(bytes)
    }
}
