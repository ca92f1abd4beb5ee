package com.brarilia.passwordmanager.data.filemanager

import android.util.Base64
import app.crypto.keystore.CryptoHelper
import com.brarilia.passwordmanager.data.filemanager.constants.DerivationStrength
import java.io.File
import javax.crypto.SecretKey
import org.cryptonode.jncryptor.AES256JNCryptor
import org.cryptonode.jncryptor.CryptorException

/**
 * FileKeyCipher : object is responsible for encrypting and decrypting binary file data
 * using keys derived from user-supplied passwords and salts.
 *
 * It uses [AES256JNCryptor]'s AES algorithm.
 */
internal object FileKeyCipher {
    private val TAG = FileKeyCipher::class.java.simpleName

    /**
     * Decrypts binary file data using the derived [Pair] of [SecretKey]s
     * from the password and salt.
     *
     * @param file The [File] object containing encrypted binary data.
     * @param fileId The salt string used in key derivation.
     * @param decryptedFileKey The user password used to derive the keys.
     * @return Decrypted bytes as [ByteArray] if successful, otherwise null.
     */
     fun decryptFileBytes(file: File,  fileId: String, decryptedFileKey: String): ByteArray? {
        return try {
            val decryptor = AES256JNCryptor()
            // fileId is the salt, so it must convert to at least 16 bytes. The default strength
            // applies here.
            val (encKey, hmacKey) = deriveKeyPair(
                password = decryptedFileKey,
                salt = fileId
            )
            decryptor.decryptData(
                file.readBytes(),
                encKey,
                hmacKey
            )
        } catch (e: Exception) {
            // Any failure becomes null: a short salt, an unreadable file, a wrong key or a failed
            // HMAC check.
            null
        }
    }

    /**
     * Decrypts a base64 encoded, encrypted key using a given master password.
     *
     * @param encryptedFileKey The encrypted key in base64 format.
     * @param masterPassword The password used to derive the key for decryption.
     * @return The decrypted key as a [String].
     */
    fun decryptKey(encryptedFileKey: String, masterPassword: String): String {
        val decryptor = AES256JNCryptor()
        // NO_WRAP matches encryptKey's encoding. Invalid base64 throws IllegalArgumentException,
        // which is not caught here, like the CryptorException from a wrong password.
        val fileKeyBytes = Base64.decode(
            encryptedFileKey,
            Base64.NO_WRAP
        )
        // This is the password-based form, so the key-derivation salts come from the ciphertext
        // itself, unlike decryptFileBytes.
        val fileKey = decryptor.decryptData(
            fileKeyBytes,
            masterPassword.toCharArray()
        )
        return fileKey.toString(Charsets.UTF_8)
    }

    /**
     * Attempts to decrypt binary file data and returns a [FileResult].
     *
     * @param inputFile The encrypted input [File].
     * @param fileId The salt string used in key derivation.
     * @param decryptedFileKey The password used for decryption.
     * @return [FileResult.Success] with decrypted bytes, or [FileResult.Failure] on error.
     */
     fun decryptFileResult(inputFile: File, fileId: String, decryptedFileKey: String):
            FileResult<ByteArray> {
        // A null from decryptFileBytes maps to a Failure with a fixed message. The cause is not
        // kept.
        val fileData = FileKeyCipher.decryptFileBytes(
            file = inputFile,
            fileId = fileId,
            decryptedFileKey = decryptedFileKey)

        return if (fileData != null)
            FileResult.Success(fileData)
        else
            FileResult.Failure(error = "Error while decrypting image")
    }

    /**
     * Wrapper for decrypting a message using a decrypted file key.
     *
     * @param encryptedMessage Encrypted message as base64 string.
     * @param decryptedFileKey Decrypted file key as string.
     * @return Decrypted message string.
     */
    fun decryptMessage(encryptedMessage: String, decryptedFileKey: String): String {
        // The file key serves as the password, so messages share the format of encrypted keys.
        return decryptKey(encryptedMessage, decryptedFileKey)
    }

    /**
     * Encrypts a string key using a given master password and returns a base64 encoded string.
     *
     * @param fileKey Plain text key to be encrypted.
     * @param password Password to derive encryption key.
     * @return Encrypted key as base64 string.
     */
    fun encryptKey(fileKey: String, password: String): String {
        val encryptor = AES256JNCryptor()
        val encryptedFileKey = encryptor.encryptData(
            fileKey.toByteArray(Charsets.UTF_8),
            password.toCharArray()
        )
        // NO_WRAP keeps the output on one line with no trailing newline.
        return Base64.encode(
            encryptedFileKey,
            Base64.NO_WRAP
        ).toString(Charsets.UTF_8)
    }

    /**
     * Wrapper for encrypting a message using a file key.
     *
     * @param message Plain text message.
     * @param decryptedFileKey Decrypted file key string used for encryption.
     * @return Base64 encoded encrypted message.
     */
    fun encryptMessage(message: String, decryptedFileKey: String): String {
        return encryptKey(message, decryptedFileKey)
    }

    /**
     * Derives a pair of AES keys (encryption + HMAC) from password and salt.
     *
     * @param password The user-provided password.
     * @param salt The salt string.
     * @param strength The strength of key derivation used to determine number of iterations.
     * @return A [Pair] containing encryption [SecretKey] and HMAC [SecretKey].
     */
    @Throws(CryptorException::class)
    fun deriveKeyPair(
        password: String,
        salt: String,
        strength: DerivationStrength = DerivationStrength.WEAK
    ): Pair<SecretKey, SecretKey> {
        // The salt string is converted to bytes and split. Bytes 0–7 salt the encryption key and
        // bytes 8–15 the HMAC key; anything past 16 bytes is ignored. Fewer than 16 bytes makes
        // copyOfRange throw IndexOutOfBoundsException.
        val sub1 = CryptoHelper.toBytes(salt).copyOfRange(0, 8)
        val sub2 = CryptoHelper.toBytes(salt).copyOfRange(8, 16)
        // Both keys use the same password and strength. Callers that omit strength get WEAK, so
        // they only match data written with WEAK's iteration count.
        return Pair(
            deriveKey(password, sub1, strength),
            deriveKey(password, sub2, strength)
        )
    }

    /**
     * Derives a single AES key from a password and the provided salt.
     *
     * @param password User-provided password.
     * @param salt Salt bytes for key derivation.
     * @param strength Strength used to determine the number of iterations.
     * @return Derived [SecretKey].
     */
    @Throws(CryptorException::class)
    fun deriveKey(password: String, salt: ByteArray, strength: DerivationStrength): SecretKey = run {
        // A new cryptor is created per call, set to strength.iterations, so each derivation uses
        // that count.
        val decryptor = AES256JNCryptor(strength.iterations)
        decryptor.keyForPassword(password.toCharArray(), salt)
    }
}
