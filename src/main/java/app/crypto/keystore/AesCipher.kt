package app.crypto.keystore

import javax.crypto.Cipher

object AesCipher {

    /** Runs [input] through a cipher already initialised for encryption or decryption. */
    @JvmStatic
    fun applyCipher(cipher: Cipher, input: ByteArray): ByteArray = cipher.doFinal(input)
}
