package com.brarilia.passwordmanager.database.room.entities

import app.breach.model.EncryptedPasswordBreach
import com.lanretro.idsc.data.type.SecureBinary
import com.lanretro.idsc.data.type.SecureString
import com.lanretro.vault.data.IdscObject
import java.io.Serializable

/**
 * Breach records should be stored encrypted in the database.
 * This helps encrypting each record. The model must implement [EncryptedPasswordBreach].
 *
 * @param model the [EncryptedPasswordBreach] to operate on
 */
class EncryptedModelWrapper<out T : EncryptedPasswordBreach>(private val model: T) : IdscObject(), Serializable {

    override fun getTableName(): String {
        return "/path/"
    }

    /**
     *  Decrypt the modified secure string field.
     *  In case of exception it will return null.
     *
     * @param key the encryption key
     * @param obfuscationKey the obfuscation key
     * @return the decrypted [String] value, or null
     */
    fun decryptValue(key: SecureBinary, obfuscationKey: SecureBinary): String? {
        var value: String? = null
        try {
            // Decryption uses the model's guid as key. encryptModel stored the id it encrypted
            // under there.
            setKey(model.guid)
            // Any exception here leaves value null, so a failed decrypt looks the same as a null
            // result.
            value = decryptString(key, obfuscationKey, model.value, VALUE)?.toString()
        } catch (e: Exception) {
            // value is set to null in case of error
        }
        return value
    }

    /**
     *  Encrypt/Set the value as encrypted String for the modified secure string field.
     *
     * @param key the encryption key
     * @param obfuscationKey the obfuscation key
     * @param valueToEncrypt the value as String to Encrypt
     * @return the [T] model holding the encrypted value
     */
    fun encryptModel(key: SecureBinary, obfuscationKey: SecureBinary, valueToEncrypt: String): T {
        // Each call replaces the guid with a fresh id from init(), and the value is re-encrypted
        // under it.
        model.guid = init().id
        model.value =
            encryptString(key, obfuscationKey, valueToEncrypt.toSecureString(), VALUE)
        // Returns the same model instance, changed in place.
        return model
    }

    /**
     * Converts the string into a [SecureString].
     * Null or empty strings become an empty [SecureString].
     *
     * @return the [SecureString] for the value
     */
    private fun String?.toSecureString(): SecureString {
        return if (this != null && this.isNotEmpty()) {
            SecureString(this)
        } else {
            SecureString("")
        }
    }

    companion object {
        /**
         * The field name must match between encryption and decryption.
         */
        private const val VALUE = "101"
    }
}
