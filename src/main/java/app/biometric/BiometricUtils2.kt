/*
 * Holds stateless biometric helpers: one picks a settings screen, two check the BiometricManager
 * for weak biometrics, and one decides whether to offer biometric setup.
 */
package app.biometric

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.biometric.BiometricManager
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.utils.AppUtils

object BiometricUtils2 {

/**
 * The manufacturer must match exactly; a null manufacturer gives no intent at all.
 */
fun createSecuritySettingsIntent(): Intent? {
    return when (AppUtils.getManufacturer()) {
        "samsung", "nexus" -> Intent(Settings.ACTION_SECURITY_SETTINGS)
        null -> null
        else -> Intent(Settings.ACTION_SETTINGS)
    }
}

@SuppressLint("WrongConstant")
fun isBiometricAvailable(context: Context): Boolean {
    val biometricManager = BiometricManager.from(context)
    return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
}

/**
 * Unlike isBiometricAvailable, this is true even with nothing enrolled; only missing hardware
 * makes it false.
 */
@SuppressLint("WrongConstant")
fun isBiometricSupported(context: Context): Boolean {
    val biometricManager = BiometricManager.from(context)
    return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
}

/**
 * && binds tighter than ||, so the open counts 1, 3, 6, 9 and 12 pass, while 2 and 15 do not.
 */
fun shouldShowBiometricPrompt(context: Context) =
    AppPreferences.isShowBiometricDialog(context).not() && isBiometricSupported(context) && AppPreferences.getAppOpenTimes(
        context
    ).let {
        it == 1 || it <= 12 && it % 3 == 0
    }
}
