/*
 * Keeps two secret strings, a main key and a file key, cached in memory and stored encrypted under
 * AES keys held in the Android Keystore. updateKeys caches new values and encrypts each non-null
 * one under its own alias, saving the result through SettingsStore. getKey and getFileKey return
 * the cache, or decrypt the stored text back when the cache is null or empty. resetKeys empties
 * both caches and deletes the Keystore entries together with their stored ciphertext, so later
 * reads give null until updateKeys runs again. The caches are plain object fields shared by all
 * callers with no locking, and prepareVault separately chooses between closing and opening the
 * vault.
 */
package app.crypto.keystore

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.utils.LockUtils
import crash.CrashReporter
import settings.SettingsStore
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.spec.InvalidKeySpecException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

@SuppressLint("LogNotTimber")
object KeyStoreManager {

    private val TAG = KeyStoreManager::class.java.simpleName

    private const val keyStoreProvider = "AndroidKeyStore"
    private const val encryptKeyAlias = "BrariliaPwmEncryptKeyAlias"
    private const val encryptFileKeyAlias = "BrariliaPwmEncryptFileKeyAlias"

    /**
     * Plain in-memory values; null or empty makes the next getter decrypt from storage, and a
     * failed decrypt leaves null so the following call tries again.
     */
    private var cachedKeyValue: String? = null
    private var cachedFileKeyValue: String? = null

    @JvmStatic
    fun resetKeys() {
        // The caches are cleared before the Keystore is touched, so they are emptied even when
        // loading the Keystore throws and is only logged.
        cachedKeyValue = null
        cachedFileKeyValue = null

        try {
            // The AndroidKeyStore provider is loaded with null because it takes no stream or
            // password.
            val keyStore = KeyStore.getInstance(keyStoreProvider).apply {
                load(null)
            }

            // A stored ciphertext is cleared only when its alias exists, so ciphertext left
            // without a key stays in settings.
            if (keyStore.containsAlias(encryptKeyAlias)) {
                keyStore.deleteEntry(encryptKeyAlias)
                SettingsStore.clearFingerprintVerifyKey()
            }

            if (keyStore.containsAlias(encryptFileKeyAlias)) {
                keyStore.deleteEntry(encryptFileKeyAlias)
                SettingsStore.clearFileKeyDecrypted()
            }

        } catch (exc: KeyStoreException) {
            Log.e(TAG, "Other keystore exception: $exc")
        } catch (exc: NoSuchAlgorithmException) {
            Log.e(TAG, "Other keystore exception: $exc")
        } catch (exc: CertificateException) {
            Log.e(TAG, "Other keystore exception: $exc")
        } catch (exc: IOException) {
            Log.e(TAG, "Other keystore exception: $exc")
        }
    }

    @JvmStatic
    fun getFileKey(cipher: Cipher? = null): String? {
        // An empty cached string also triggers a decrypt; a cipher, if given, must already be
        // initialised for decryption because decrypt uses it as is.
        if (cachedFileKeyValue.isNullOrEmpty()) {
            cachedFileKeyValue = decrypt(cipher, encryptFileKeyAlias)
        }
        return cachedFileKeyValue
    }

    @JvmStatic
    fun getKey(cipher: Cipher? = null): String? {
        if (cachedKeyValue.isNullOrEmpty()) {
            cachedKeyValue = decrypt(cipher, encryptKeyAlias)
        }
        return cachedKeyValue
    }

    @JvmStatic
    fun updateKeys(key: String?, fileKey: String?) {
        // Example: with both caches set, updateKeys(null, null) clears both caches but writes
        // nothing, so the next getKey decrypts the still-stored value again; equal inputs return
        // at once with no Keystore work.
        if (key == cachedKeyValue && cachedFileKeyValue == fileKey) return

        cachedKeyValue = key
        cachedFileKeyValue = fileKey
        // The file key is written before the main key, and a null argument leaves its stored
        // ciphertext unchanged.
        fileKey?.let { encryptAndStore(it, encryptFileKeyAlias) }
        key?.let { encryptAndStore(it, encryptKeyAlias) }
    }

    @SuppressLint("LogNotTimber")
    @TargetApi(Build.VERSION_CODES.M)
    @Suppress("SwallowedException")
    fun decrypt(cipher: Cipher?, alias: String): String? {
        val secretKey = getSecretKey(alias) ?: return null
        val cipherData =
            when (alias) {
                encryptKeyAlias -> SettingsStore.getFingerprintVerifyKey()
                encryptFileKeyAlias -> SettingsStore.getFileKeyDecrypted()
                else -> throw IllegalArgumentException("There is no such alias")
            }

        // stored as "<iv>]<encrypted>", both Base64
        val values = cipherData.split("]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (values.size < 2) return null

        return try {
            val iv = Base64.decode(values[0], Base64.DEFAULT)
            val encrypted = Base64.decode(values[1], Base64.DEFAULT)

            // A caller-supplied cipher is used without init, so its key and IV must already match
            // the stored data; only the fallback cipher gets the stored IV.
            val aesCipher = (cipher ?: Cipher.getInstance(ALGORITHM).apply {
                init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv))
            })

            // The bytes returned by AesCipher.applyCipher are turned into the result String with
            // Kotlin's UTF-8 decoding.
            String(AesCipher.applyCipher(aesCipher, encrypted))
        } catch (exc: IllegalBlockSizeException) {
            Log.e(TAG, "IllegalBlockSizeException: ${PManagerApplication.instance.getString(R.string.unknown_error)}")
            null
        } catch (exc: BadPaddingException) {
            Log.e(TAG, "IllegalBlockSizeException: ${PManagerApplication.instance.getString(R.string.unknown_error)}")
            null
        } catch (exc: IllegalArgumentException) {
            Log.e(TAG, "IllegalBlockSizeException: ${PManagerApplication.instance.getString(R.string.unknown_error)}")
            null
        } catch (exc: KeyStoreException) {
            Log.e(TAG, "Other keystore exception: $exc")
            null
        } catch (exc: UnrecoverableKeyException) {
            Log.e(TAG, "Other keystore exception: $exc")
            null
        } catch (exc: NoSuchPaddingException) {
            Log.e(TAG, "Other keystore exception: $exc")
            null
        } catch (exc: NoSuchAlgorithmException) {
            Log.e(TAG, "Other keystore exception: $exc")
            null
        } catch (exc: InvalidKeyException) {
            Log.e(TAG, "Other keystore exception: $exc")
            null
        } catch (exc: CertificateException) {
            Log.e(TAG, "Other keystore exception: $exc")
            null
        } catch (exc: NoSuchProviderException) {
            Log.e(TAG, "Other keystore exception: $exc")
            null
        } catch (exc: InvalidKeySpecException) {
            Log.e(TAG, "Other keystore exception: $exc")
            null
        } catch (exc: IOException) {
            Log.e(TAG, "Other keystore exception: $exc")
            null
        } catch (exc: InvalidAlgorithmParameterException) {
            Log.e(TAG, "Other keystore exception: $exc")
            null
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun encryptAndStore(value: String, alias: String): Boolean {
        try {
            val key = getSecretKey(alias) ?: generateKey(alias)
            PidCrypt.encryptWithSecretKey(key, value)
                ?.let {
                    when (alias) {
                        encryptKeyAlias -> SettingsStore.setFingerprintVerifyKey(it)
                        encryptFileKeyAlias -> SettingsStore.setFileKeyDecrypted(it)
                    }
                    return true
                }
        } catch (e: NoSuchAlgorithmException) {
        } catch (e: NoSuchProviderException) {
        } catch (e: InvalidAlgorithmParameterException) {
        }

        return false

    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun generateKey(alias: String): SecretKey {
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, keyStoreProvider)
        val builder = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or
                KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setKeySize(256)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
        keyGenerator.init(builder.build())
        return keyGenerator.generateKey()
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("LogNotTimber")
    private fun getSecretKey(alias: String): SecretKey? {

        try {
            val keyStore = KeyStore.getInstance(keyStoreProvider).apply {
                load(null)
            }
            return if (keyStore.containsAlias(alias)) {
                keyStore.getKey(alias, null) as SecretKey
            } else {
                null
            }
        } catch (e: UnrecoverableKeyException) {
            CrashReporter.getInstance().recordException(e)
            return null
        }
    }

    private const val ALGORITHM = "AES/CBC/PKCS7Padding"

    /**
     * Closes the vault and returns false when LockUtils.getTag() is true; otherwise returns
     * whatever openVaultSeamlessly reports. It must be called from a coroutine.
     */
    suspend fun prepareVault(): Boolean = if (LockUtils.getTag()) {
        VaultHelper.closeVault()
        false
    } else {
        VaultHelper.openVaultSeamlessly()
    }
}
