/*
 * Wraps the Android Keystore to create RSA key pairs, test whether an alias holds a key, probe
 * whether keys land in secure hardware, and encrypt or decrypt SecureBinary payloads with RSA
 * OAEP. The String constructor loads the keyStore field, and every other method except
 * isSecureHardwareAvailable reads it, so an instance built with the no-argument constructor cannot
 * run key operations until keyStore is assigned. createKeyPair and encrypt first pass
 * isKeyParamsValid. encrypt and decrypt first pass isCipherInfoValid, which calls keyExists, so a
 * key must already exist under the alias before either cipher call is attempted. Failures surface
 * as KeyDataException carrying a KeyDataExceptionType value or the underlying message.
 */
package com.lanretro.secureenclave;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * KeyGenParameterSpec and KeyInfo exist only from API 23, which is the level this class is marked
 * for.
 */
@TargetApi(Build.VERSION_CODES.M)
public class SecureEnclaveKeyManager {

    /**
     * Holds the fully qualified class name; no method shown reads it.
     */
    @SuppressWarnings("PMD")
    public String logTag = SecureEnclaveKeyManager.class.getName();
    /**
     * Assigned and loaded only by the String constructor.
     */
    public KeyStore keyStore;

    public SecureEnclaveKeyManager() {
    }

    /**
     * Constructs the SecureEnclaveKeyManager for the use of the customized AndroidKeyStore type
     *
     * @param keyStoreType
     * @throws KeyDataException
     */
    public SecureEnclaveKeyManager(String keyStoreType) throws KeyDataException {
        // Only the exact literal "AndroidKeyStore" is accepted; any other value, including null,
        // is rejected before any provider lookup.
        if (!"AndroidKeyStore".equals(keyStoreType)) {
            throw new KeyDataException(KeyDataExceptionType.KEYSTORE_ERROR.getValue());
        }
        try {
            keyStore = KeyStore.getInstance(keyStoreType);
            // The Android Keystore must be loaded before it can be queried, and it takes a null
            // parameter because it has no file or password to read.
            keyStore.load(null);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            // Key store could not be loaded
            throw new KeyDataException(e.getMessage());
        }
    }

    /**
     * Delete key given key name (alias).
     *
     * @param name
     * @return true for success. false for failure
     */
    public boolean deleteKey(String name) {
        // Null, empty or whitespace-only aliases report failure without touching the store.
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        try {
            keyStore.deleteEntry(name);
        } catch (KeyStoreException e) {
            // Key Store failed to delete key
            return false;
        }
        // True means only that deleteEntry did not throw.
        return true;
    }

    /**
     * Construct RSA keypair with the given detail, signing key is not included
     *
     * @param keyParams
     * @throws KeyDataException
     */
    public void createKeyPair(EnclaveRecord keyParams) throws KeyDataException {
        // For example RSA with size 2048, digest SHA-256 and a non-blank alias passes, while size
        // 3072 or digest SHA-1 fails here and nothing is generated.
        if (!isKeyParamsValid(keyParams)) {
            throw new KeyDataException(KeyDataExceptionType.ASYMMETRIC_KEYDATA_ERROR.getValue());
        }

        // Any key already under the alias, symmetric or asymmetric, blocks generation, so this
        // call never replaces an existing key.
        if (keyExists(keyParams.getSubject())) {
            throw new KeyDataException(
                    KeyDataExceptionType.ASYMMETRIC_KEY_EXISTS.getValue());
        }

        try {
            // getSummary supplies the algorithm, always "RSA" after validation, and getTitle the
            // provider name, which validation required to appear in the loaded store's provider
            // description.
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(
                    keyParams.getSummary(), keyParams.getTitle());
            // The alias given here (getSubject) is the one that keyExists later checks and that
            // cipherInfo.getTag must name for encrypt and decrypt.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyParams.getSubject(),
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
            // getDetail supplies the padding list, getCount the key size, getOwner the digest, and
            // getEnabled decides whether use of the key requires user authentication.
            builder.setEncryptionPaddings(keyParams.getDetail());
            builder.setKeySize(keyParams.getCount());
            builder.setDigests(keyParams.getOwner());
            builder.setUserAuthenticationRequired(keyParams.getEnabled());
            // setInvalidatedByBiometricEnrollment exists only from API 24; passing false keeps an
            // authentication-bound key usable after a new biometric is enrolled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(false);
            }
            keyGen.initialize(builder.build());
            // The provider stores the generated pair under the alias, so the returned KeyPair is
            // not kept.
            keyGen.generateKeyPair();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            // KeyPairGenerator failed
            throw new KeyDataException(e.getMessage());
        }
    }

    /**
     * To-check whether a key exists already or not<br>
     * The key can be created in Hardware/software mode<br>
     * The key can be of type Symmetric/Asymmetric
     *
     * @param subject
     * @return true for key exists, false for key does not exist.
     */
    public boolean keyExists(String subject) {
        // Blank or null aliases count as absent without a store lookup.
        if (subject == null || subject.trim().isEmpty()) {
            return false;
        }

        try {
            // getKey returns a non-null key for both secret-key and private-key entries, so any
            // key type under the alias counts as existing.
            return keyStore.getKey(subject, null) != null;
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            // Failed to check if key exists or not
        }
        // Reached only when getKey throws, so a store error reads as "no key".
        return false;
    }

    /**
     * To-check if Secure Hardware(SA/ST) is available
     *
     * @return true for available, false for not available
     * @throws KeyDataException
     */
    public boolean isSecureHardwareAvailable() throws KeyDataException {
        KeyGenParameterSpec.Builder builder;
        KeyInfo keyInfo;
        // A throwaway alias; the finally block deletes whatever entry holds it, on success, on
        // false and on exception.
        String checkAlias = "Check";

        try {
            // A real AES/GCM key is generated only to ask the keystore where it was stored, and
            // KeyInfo for it is obtained through a SecretKeyFactory of the same provider.
            KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            builder = new KeyGenParameterSpec.Builder(checkAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
            builder.setBlockModes(KeyProperties.BLOCK_MODE_GCM);
            builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
            keyGen.init(builder.build());

            SecretKey secretKey = keyGen.generateKey();
            SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(),
                    "AndroidKeyStore");
            keyInfo = (KeyInfo) factory.getKeySpec(secretKey, KeyInfo.class);

            // A software-backed key falls through to return false after the finally cleanup.
            if (keyInfo.isInsideSecureHardware()) {
                return true;
            }
        } catch (InvalidKeySpecException | NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            // Secure hardware check failed
            throw new KeyDataException(KeyDataExceptionType.SECURE_HARDWARE_EXCEPTION.getValue());
        } finally {
            // the temporary check key is removed on every path
            deleteKey(checkAlias);
        }
        return false;
    }

    /**
     * Encrypt data using android key store public key, specified by keyalias<br>
     * @param clearBinary
     * @param cipherInfo
     * @param keyParams
     * @return SecretKey encrypted with the public key
     * @throws KeyDataException for invalid inputs and FAILURES
     */
    public SecureBinary encrypt(SecureBinary clearBinary, LabeledStrings cipherInfo,
            EnclaveRecord keyParams) throws KeyDataException {
        // All three checks run before the store is touched; an alias with no key also lands here
        // because isCipherInfoValid calls keyExists.
        if (clearBinary == null || !isCipherInfoValid(cipherInfo) || !isKeyParamsValid(keyParams)) {
            throw new KeyDataException(KeyDataExceptionType.ASYMMETRIC_ENCRYPTION_PARAM_ERROR.getValue());
        }

        PublicKey publicKey;
        try {
            // Encryption needs only the public key from the certificate, so no private-key access
            // or user authentication is involved.
            Certificate certificate = keyStore.getCertificate(cipherInfo.getTag());
            if (certificate == null) {
                // Thrown inside the try but not among the caught types, so it reaches the caller
                // unchanged instead of becoming the generic encryption failure below.
                throw new KeyDataException(KeyDataExceptionType.PUBLIC_KEYENTRY_ERROR.getValue());
            }
            publicKey = certificate.getPublicKey();
            if (publicKey == null) {
                throw new KeyDataException(KeyDataExceptionType.PUBLIC_KEYENTRY_ERROR.getValue());
            }

            // isCipherInfoValid has already pinned the transformation to
            // "RSA/ECB/OAEPWithSHA-256AndMGF1Padding".
            Cipher cipher = Cipher.getInstance(cipherInfo.getNote());
            // The OAEP main digest comes from keyParams (SHA-256 or SHA-512 after validation),
            // while MGF1 is fixed at SHA-1 and the label source is the default empty one.
            OAEPParameterSpec oaepSpec = new OAEPParameterSpec(keyParams.getOwner(),
                    "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepSpec);
            // The ciphertext is wrapped in a new SecureBinary.
            return new SecureBinary(cipher.doFinal(clearBinary.unmask()));
        } catch (KeyStoreException | NoSuchPaddingException | NoSuchAlgorithmException |
                InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException |
                IllegalBlockSizeException e) {
            // SecretKey encryption failed
        }
        // Reached only after one of the caught crypto exceptions; the cause is dropped in favour
        // of a fixed failure value.
        throw new KeyDataException(KeyDataExceptionType.ASYMMETRIC_ENCRYTION_FAILED.getValue());
    }

    /**
     * Decrypt using PrivateKey stored in Android Keystore
     *
     * @param cipherText
     * @param cipherInfo
     * @return SecretKey decrypted from array
     * @throws KeyDataException
     * @throws KeyPermanentlyInvalidatedException
     */
    public SecureBinary decrypt(SecureBinary cipherText, LabeledStrings cipherInfo)
            throws KeyDataException, KeyPermanentlyInvalidatedException {

        // Computed once so the message can say which input failed; when both fail, the message
        // names cipherInfo.
        boolean cipherInfoValidity = isCipherInfoValid(cipherInfo);
        if (cipherText == null || !cipherInfoValidity) {
            throw new KeyDataException(KeyDataExceptionType.ASYMMETRIC_DECRYPTION_PARAM_ERROR.
                    getValue() + (!cipherInfoValidity ? " cipherInfo is not Valid" : " cipherText is null"));
        }

        try {
            // A null protection parameter is used for the entry lookup; the cast expects the alias
            // to hold a key pair as createKeyPair creates.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore
                    .getEntry(cipherInfo.getTag(), null);
            if (privateKeyEntry == null || privateKeyEntry.getPrivateKey() == null) {
                throw new KeyDataException(KeyDataExceptionType.PRIVATE_KEYENTRY_ERROR.
                        getValue());
            }
            // No OAEP spec is passed here, so the transformation's default parameters apply.
            final Cipher cipher = Cipher.getInstance(cipherInfo.getNote());
            cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
            // unmask exposes the clear bytes for doFinal; the finally block calls it again so the
            // caller's object goes back to its masked state whether or not doFinal throws.
            byte[] cipherBytes = cipherText.unmask();
            try {
                return new SecureBinary(cipher.doFinal(cipherBytes));
            } finally {
                // unmask() toggles, so a second call restores the masked state.
                cipherText.unmask();
            }
        } catch (KeyPermanentlyInvalidatedException e) {
            // Rethrown on its own so callers can tell a key the platform has invalidated apart
            // from an ordinary decryption failure.
            throw e;
        } catch (IllegalBlockSizeException | BadPaddingException | UnrecoverableEntryException |
                NoSuchAlgorithmException | KeyStoreException | NoSuchPaddingException | InvalidKeyException e) {
            // SecretKey decryption failed
            throw new KeyDataException(KeyDataExceptionType.ASYMMETRIC_DECRYTION_FAILED.
                    getValue());
        }
    }

    /**
     * Checks run left to right and stop at the first false: the alias holds a key, the store's
     * provider description contains getLabel, the transformation matches the one OAEP SHA-256
     * string exactly, and the tag is non-blank.
     */
    public final boolean isCipherInfoValid(LabeledStrings cipherInfo) throws KeyDataException {
        return (keyExists(cipherInfo.getTag()) && keyStore.getProvider().toString().contains(cipherInfo.getLabel())
                && cipherInfo.getNote().equals("RSA/ECB/OAEPWithSHA-256AndMGF1Padding") &&
                cipherInfo.getTag() != null && !cipherInfo.getTag().trim().isEmpty() &&
                keyStore != null);
    }

    /**
     * Size must be exactly 1024, 2048 or 4096, and the digest exactly "SHA-256" or "SHA-512";
     * comparisons are case-sensitive, so "sha-256" fails.
     */
    public final boolean isKeyParamsValid(EnclaveRecord keyParams) throws KeyDataException {

        return (keyStore.getProvider().toString().contains(keyParams.getTitle()) &&
                "RSA".equals(keyParams.getSummary())
                && keyParams.getDetail() != null
                && keyParams.getSubject() != null && !keyParams.getSubject().trim().isEmpty()
                && ("SHA-512".equals(keyParams.getOwner())
                || "SHA-256".equals(keyParams.getOwner()))
                && (keyParams.getCount() == 1024 || keyParams.getCount() == 2048
                || keyParams.getCount() == 4096));
    }
}
