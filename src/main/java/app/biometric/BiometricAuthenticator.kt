/*
 * Shows the system biometric prompt and turns its outcome into a simpler BiometricCallback. The
 * prompt text is read from string resources once, when the object is built, and reused on every
 * call. Each authenticate call creates a new BiometricPrompt tied to the given fragment, and it
 * delivers callbacks on the main thread executor of the stored context. The inner adapter forwards
 * every outcome to the caller.
 */
package app.biometric

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.lanretro.idsc.api.R

@RequiresApi(Build.VERSION_CODES.M)
class BiometricAuthenticator(private val context: Context) {

    private val promptInfo: BiometricPrompt.PromptInfo =
        BiometricPrompt.PromptInfo.Builder()
            .setTitle(context.getString(R.string.authenticate_with_biometric))
            .setDescription(context.getString(R.string.use_biometric))
            .setNegativeButtonText(context.getString(R.string.cancel))
            .build()

    fun authenticate(fragment: Fragment, callback: BiometricCallback) {
        val biometricPrompt = BiometricPrompt(fragment, ContextCompat.getMainExecutor(context), AuthCallbackAdapter(callback))
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Errors and rejected attempts both end in onAuthFailed, so the caller cannot tell them apart.
     * A rejected attempt leaves the prompt open, so onAuthFailed can fire several times before a
     * final error or success.
     */
    inner class AuthCallbackAdapter(private val callback: BiometricCallback) : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            callback.onAuthFailed()
        }

        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            callback.onAuthFailed()
        }

        //The result may carry no crypto object, so the cipher passed on can be null.
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            callback.onAuthSucceeded(result.cryptoObject?.cipher)
        }
    }
}
