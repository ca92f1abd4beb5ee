package com.brarilia.passwordmanager.data.filemanager

import com.lanretro.idsc.data.type.SecureBinary
import com.lanretro.vault.data.IdscObject
import com.lanretro.vault.data.VaultSerializationType
import java.io.File
import java.io.Serializable

/**
 * Helper class for encrypting and decrypting files using the [IdscObject] protocol.
 *
 * This class provides methods to encrypt [ByteArray] data and decrypt files into
 * a [ByteArray], using provided encryption keys and identifiers.
 */

object FileCryptorVault : IdscObject(), Serializable {

    private val TAG = "FileCryptorVault"
    private  val basePath = "/SPS/User/32/IDSC/19"
    /**
     * Decrypts a file using the provided keys and identifiers.
     *
     * @param inputFile The encrypted input file to decrypt.
     * @param fileId The unique identifier of the file.
     * @param key Primary encryption key (wrapped as a [SecureBinary]) for the content.
     * @param obfuscationKey Key (wrapped as a [SecureBinary]) used for obfuscating or additional protection.
     * @return A [FileResult.Success] containing the decrypted [ByteArray], or [FileResult.Failure]
     *  if decryption fails.
     */
    fun decryptImage (inputFile: File, fileId: String, key: SecureBinary, obfuscationKey: SecureBinary
    ): FileResult<ByteArray> {
        // Declared outside try so finally can release it. It stays null if decrypt throws, and
        // finally then has nothing to free.
        var decryptedValue: SecureBinary? = null
        return try {
            val type = VaultSerializationType.Memory
            // This path is built the same way as in encryptBytes. A file decrypts only with the
            // same fileId, path and Memory type it was encrypted with.
            val idscPath = "$basePath/$fileId"
            val objectId: String? = fileId

            decryptedValue = decrypt(
                key, obfuscationKey, inputFile.readBytes(),
                type, idscPath, objectId, true
            )

            // The bytes are copied here, before finally releases and disposes decryptedValue.
            val rawBytes = decryptedValue.access().copyOf()

            FileResult.Success(rawBytes)
        } catch (e: Exception) {
            FileResult.Failure(
                error = "Error while decrypting image"
            )
        } finally {
            decryptedValue?.release()
            decryptedValue?.dispose()
        }
    }

    /**
     * Encrypts the given bytes using the provided keys and identifiers.
     *
     * @param byteArray data to encrypt
     * @param fileId The unique identifier of the file.
     * @param key Primary encryption key (wrapped as a [SecureBinary]) for the content.
     * @param obfuscationKey Key (wrapped as a [SecureBinary]) used for obfuscating or additional protection.
     * @return The encrypted bytes, or null on error
     */
    fun encryptBytes(byteArray: ByteArray, fileId: String, key: SecureBinary,
        obfuscationKey: SecureBinary
    ): ByteArray?{

        var encryptedValue: ByteArray?
        try {
            val idscPath = "$basePath/$fileId"
            val type = VaultSerializationType.Memory
            val objectId= fileId

            // These arguments mirror decryptImage's decrypt call, so the two must change together.
            encryptedValue = encrypt(
                key, obfuscationKey, SecureBinary(byteArray), type,
                idscPath, objectId, true
            )
            return  encryptedValue
        } catch (e: Exception){
            // Any exception yields null rather than a FileResult.Failure.
            return null
        }

    }

}
