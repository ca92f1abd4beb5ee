/*
 * Stands in for the Android keystore (a device): SecretKeyFactory "AES" of the "AndroidKeyStore"
 * provider, which only describes a stored key as a KeyInfo. The stand-in plays a device whose
 * keystore is inside secure hardware (a TEE), as on phones, so isInsideSecureHardware() is true.
 */
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

final class StandInKeyFactory extends SecretKeyFactorySpi {

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
        if (keySpec == null || !keySpec.isAssignableFrom(KeyInfo.class)) {
            throw new InvalidKeySpecException("Only KeyInfo is supported");
        }
        for (java.util.Map.Entry<String, AndroidKeyStoreProvider.Entry> stored
                : AndroidKeyStoreProvider.ENTRIES.entrySet()) {
            AndroidKeyStoreProvider.Entry entry = stored.getValue();
            if (entry.key != key) continue;
            KeyGenParameterSpec spec = entry.spec;
            return new KeyInfo(stored.getKey(), true, KeyProperties.ORIGIN_GENERATED, entry.keySize,
                    spec.getKeyValidityStart(), spec.getKeyValidityForOriginationEnd(),
                    spec.getKeyValidityForConsumptionEnd(), spec.getPurposes(),
                    spec.getEncryptionPaddings(), spec.getSignaturePaddings(),
                    spec.isDigestsSpecified() ? spec.getDigests() : new String[0],
                    spec.getBlockModes(), spec.isUserAuthenticationRequired(),
                    spec.getUserAuthenticationValidityDurationSeconds(),
                    spec.getUserAuthenticationType(), spec.isUserAuthenticationRequired(),
                    spec.isUserAuthenticationValidWhileOnBody(), spec.isUnlockedDeviceRequired(),
                    spec.isUserPresenceRequired(), spec.isInvalidatedByBiometricEnrollment(),
                    spec.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT,
                    KeyProperties.UNRESTRICTED_USAGE_COUNT);
        }
        throw new InvalidKeySpecException("Not a key of this keystore");
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        throw new InvalidKeySpecException("Keys are made by the AndroidKeyStore KeyGenerator");
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        throw new InvalidKeyException("Keys are made by the AndroidKeyStore KeyGenerator");
    }
}
