/*
 * Encrypts and decrypts bytes with a password in OpenSSL's salted AES-256-CBC format, and encrypts
 * strings with a keystore SecretKey. The password methods all go through cipher(), which derives a
 * 48-byte key and IV once per password and salt pair. cipher() keeps that result in a cache shared
 * by all threads and guarded by its own lock; clearCache() empties it. Failures come back as null
 * instead of exceptions.
 */
package app.crypto.keystore

import android.util.Base64
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-CBC in the OpenSSL "Salted__" layout: "Salted__" + 8-byte salt + ciphertext, with key and
 * IV derived from the password and salt by EVP_BytesToKey (MD5).
 */
object PidCrypt {

    private const val HEADER = "Salted__"
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"

    /** Derived key+IV per password and salt, so repeated field decryption skips the derivation. */
    private val keyCache = HashMap<String, ByteArray>()

    @JvmStatic
    fun clearCache() = synchronized(keyCache) { keyCache.clear() }

    @JvmStatic
    fun encryptWithMasterPassword(plain: ByteArray, masterPassword: String?, salt: ByteArray?): ByteArray? {
        if (masterPassword == null) return null
        // With no salt given, 8 random bytes are drawn, so two encryptions of the same data
        // differ.
        val saltBytes = salt ?: ByteArray(8).also { SecureRandom().nextBytes(it) }
        return try {
            val encrypted = cipher(Cipher.ENCRYPT_MODE, masterPassword.toByteArray(Charsets.UTF_8), saltBytes).doFinal(plain)
            // The result is raw bytes, not Base64: 8 header bytes, 8 salt bytes, then ciphertext.
            // A 5-byte input pads to 16, giving 32 bytes in all.
            HEADER.toByteArray(Charsets.US_ASCII) + saltBytes + encrypted
        } catch (e: GeneralSecurityException) {
            null
        }
    }

    @JvmStatic
    fun decryptWithPassword(password: ByteArray, salt: ByteArray?, encryptedBase64: String?): ByteArray? {
        if (encryptedBase64.isNullOrEmpty()) return null
        return try {
            var data = Base64.decode(encryptedBase64, Base64.DEFAULT)
            var saltBytes = salt ?: ByteArray(0)
            // When the header is present, the embedded salt overrides the salt argument. For
            // example, 48 decoded bytes give bytes 8–15 as salt and the last 32 as ciphertext.
            if (data.size >= 16 && String(data, 0, 8, Charsets.US_ASCII) == HEADER) {
                saltBytes = data.copyOfRange(8, 16)
                data = data.copyOfRange(16, data.size)
            }
            // Without the header, the whole input is ciphertext and the caller's salt is used.
            cipher(Cipher.DECRYPT_MODE, password, saltBytes).doFinal(data)
        } catch (e: GeneralSecurityException) {
            null
        } catch (e: IllegalArgumentException) {
            // Base64.decode throws this for malformed input.
            null
        }
    }

    /**
     * The salt string is taken as UTF-8 bytes, and key serves as the password for the derivation.
     */
    @JvmStatic
    fun decryptWithKeyAndSalt(key: ByteArray, salt: String, encrypted: String): ByteArray? =
        decryptWithPassword(key, salt.toByteArray(Charsets.UTF_8), encrypted)

    /** Encrypts [value] under [key] with a fresh IV; the result is "<iv>]<encrypted>", both Base64. */
    @JvmStatic
    fun encryptWithSecretKey(key: SecretKey, value: String): String? = try {
        // No IV is passed to init, so the cipher picks a random one; it is read back from
        // cipher.iv so the output carries it.
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val encrypted = AesCipher.applyCipher(cipher, value.toByteArray())
        // ']' separates the two parts. It never occurs in standard Base64 output, so splitting at
        // it is unambiguous.
        Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + "]" + Base64.encodeToString(encrypted, Base64.NO_WRAP)
    } catch (e: GeneralSecurityException) {
        null
    }

    private fun cipher(mode: Int, password: ByteArray, salt: ByteArray): Cipher {
        // ':' lies outside the Base64 alphabet, so two different password and salt pairs cannot
        // produce the same cache key.
        val cacheKey = Base64.encodeToString(password, Base64.NO_WRAP) + ":" + Base64.encodeToString(salt, Base64.NO_WRAP)
        // getOrPut runs under the lock, so each pair is derived at most once, even with concurrent
        // callers.
        val keyAndIv = synchronized(keyCache) { keyCache.getOrPut(cacheKey) { bytesToKey(password, salt) } }
        return Cipher.getInstance(TRANSFORMATION).apply {
            // Bytes 0–31 become the AES-256 key and bytes 32–47 the IV.
            init(mode, SecretKeySpec(keyAndIv, 0, 32, "AES"), IvParameterSpec(keyAndIv, 32, 16))
        }
    }

    /** OpenSSL EVP_BytesToKey with MD5 and one round: 32 key bytes followed by 16 IV bytes. */
    private fun bytesToKey(password: ByteArray, salt: ByteArray): ByteArray {
        val md5 = MessageDigest.getInstance("MD5")
        val out = ByteArray(48)
        var block = ByteArray(0)
        var filled = 0
        // Each MD5 round yields 16 bytes, so three rounds fill 48: D1 = MD5(password+salt), D2 =
        // MD5(D1+password+salt), D3 = MD5(D2+password+salt).
        while (filled < out.size) {
            md5.update(block)
            md5.update(password)
            block = md5.digest(salt)
            // The minimum guards the last copy if the output length is not a multiple of the
            // digest size.
            val count = minOf(block.size, out.size - filled)
            System.arraycopy(block, 0, out, filled, count)
            filled += count
        }
        return out
    }
}
