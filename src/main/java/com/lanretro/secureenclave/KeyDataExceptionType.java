/*
 * Catalogue of key and cipher failure kinds, each tied to a fixed human-readable message returned
 * by getValue(). The constants cover asymmetric, symmetric, keystore-entry and secure-hardware
 * failures. The type has no behavior beyond looking up the message.
 */
package com.lanretro.secureenclave;

public enum KeyDataExceptionType {
    PUBLIC_KEY_ERROR("Public key is not available for the alias"),
    KEYSTORE_ERROR("Keystore must be AndroidKeyStore"), PRIVATE_KEYENTRY_ERROR("Unable to get PrivatekeyEntry from Keystore, Check Alias and Keystore"),
    PUBLIC_KEYENTRY_ERROR("Unable to get Public from Keystore"),
    ASYMMETRIC_KEYDATA_ERROR("Error in KeyData for Asymmetric encryption"),
    ASYMMETRIC_KEY_EXISTS("Asymmetric Key Exists"),
    ASYMMETRIC_CIPHERINFO_ERROR("Error in CipherInfo for Asymmetric encryption"),
    ASYMMETRIC_ENCRYPTION_PARAM_ERROR("Error with Asymmetric Encryption Param"),
    ASYMMETRIC_DECRYPTION_PARAM_ERROR("Error with Asymmetric Decryption Param"),
    /**
     * The two ..._ALGO constants state the required transformations in their messages: RSA with
     * OAEP and SHA-256 for asymmetric, and AES in GCM mode without padding for symmetric.
     */
    ASYMMETRIC_ENCRYPT_DECRYPT_ALGO("ASYMMETRIC ENCRYPTION/DECRYPTION Algorithm must be RSA/ECB/OAEPWithSHA-256AndMGF1Padding"),
    ASYMMETRIC_ENCRYTION_FAILED("Asymmetric Encrytion failed"), ASYMMETRIC_DECRYTION_FAILED("Asymmetric Decrytion failed"),
    SYMMETRIC_KEYDATA_ERROR("Error in KeyData for Symmetric encryption"),
    SYMMETRIC_CIPHERINFO_ERROR("Error in CipherInfo for Symmetric encryption"),
    SYMMETRIC_ENCRYPTION_PARAM_ERROR("Error with Symmetric Encryption Param"),
    SYMMETRIC_DECRYPTION_PARAM_ERROR("Error with Symmetric Decryption Param"),
    SECRET_KEYENTRY_ERROR("Unable to get SecretkeyEntry from Keystore, Check Alias and Keystore"),
    SECURE_HARDWARE_EXCEPTION("Secure Hardware unavailable"),

    SYMMETRIC_ENCRYTION_FAILED("Symmetric Encrytion failed"), SYMMETRIC_DECRYTION_FAILED("Symmetric Decrytion failed"),
    SYMMETRIC_ENCRYPT_DECRYPT_ALGO("SYMMETRIC ENCRYPTION/DECRYPTION Algorithm must be AES/GCM/NoPadding");

    /**
     * Set once by the constructor and never reassigned, so each constant's message is fixed.
     */
    private String value;

    private KeyDataExceptionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
