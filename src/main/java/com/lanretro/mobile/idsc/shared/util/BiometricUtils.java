package com.lanretro.mobile.idsc.shared.util;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import androidx.biometric.BiometricManager;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

public class BiometricUtils {

    /**
     * This method returns whether biometric authentication is currently possible.
     * @param context
     * @return true if the biometric manager reports success.
     */
    public static boolean isBiometricAvailable(Context context) {
        BiometricManager biometricManager = BiometricManager.from(context);
        // Any status other than success, such as no hardware or nothing enrolled, yields false.
        return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }

    /**
     * This method returns whether biometric authentication is possible on Marshmallow and above
     * @param context
     * @return canAuthenticate
     */
    public static boolean canAuthenticate(Context context) {

        // Below Marshmallow this reports false without asking the biometric manager.
        if (Utils.isMarshMallowAndAbove()) {
            return isBiometricAvailable(context);
        }

        return false;
    }

    /**
     * This method returns whether the SDK version is supported.
     * @return always true.
     */
    public static boolean isSdkVersionSupported() {
        return true;
    }

    /**
     * This method returns whether Biometric Prompt is supported
     * @return false  if minimum required SDK version is not supported otherwise true.
     */
    public static boolean isBiometricPromptEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * This method returns whether fingerprint is available and supported.
     * @param context
     * @return canAuthenticate fingerprint available or not.
     */
    public static boolean isFingerprintAvailable(Context context) {
        boolean canAuthenticate = false;
        // Enrollment is queried only when hardware is detected, so a device without a sensor
        // yields false.
        if(isHardwareSupported(context)) {
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            // getSystemService returns null when the fingerprint service is absent. In that case
            // the compat manager answers instead.
            if(fingerprintManager == null)
            {
                FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(context);
                canAuthenticate =  fingerprintManagerCompat.hasEnrolledFingerprints();
            }
            else {
                canAuthenticate = fingerprintManager.hasEnrolledFingerprints();
            }
        }
        return canAuthenticate;
    }

    /**
     * This method returns whether fingerprint is available and supported.
     * @param context
     * @return Return true if sdk and hardware is supported otherwise false
     */
    public static boolean isFingerprintSupported(Context context) {
        // isSdkVersionSupported always returns true, so this is equivalent to isHardwareSupported.
        boolean status = isSdkVersionSupported() &&  isHardwareSupported(context);

        return status;
    }

    /**
     * This method returns whether fingerprint hardware is supported
     * @param context
     * @return Return true if fingerprint hardware is available & Supported otherwise false
     */
    public static boolean isHardwareSupported(Context context) {

        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

        boolean status = false;
        // Same fallback as above: the compat manager is used when the platform service is absent.
        if(fingerprintManager == null)
        {
            FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(context);
            status =  fingerprintManagerCompat.isHardwareDetected();
        }
        else {
             status = fingerprintManager.isHardwareDetected();
        }
        return status;
    }
}
