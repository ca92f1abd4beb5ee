/*
 * Receives the biometric outcome; the success cipher may be null.
 */
package app.biometric

import javax.crypto.Cipher

interface BiometricCallback {
    fun onAuthSucceeded(cipher: Cipher?)
    fun onAuthFailed()
}
