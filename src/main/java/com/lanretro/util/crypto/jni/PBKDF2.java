package com.lanretro.util.crypto.jni;

/**
 * Internal PBKDF2 implementation using SHA-1 HMAC.
 */
public class PBKDF2 {

    /**
     * Loads the "vault" native library on class initialization.
     */
    static {
        // The native methods below resolve against this library. If loading fails, class
        // initialization throws and every later use of this class fails.
        System.loadLibrary("vault");
    }

    /**
     * Performs a native HMAC-SHA1 operation.
     *
     * @param keyMaterial Key material to use with HMAC.
     * @param data Data to HMAC over.
     * @return HMAC result.
     */
    public static native byte[] hmacSHA1(byte[] keyMaterial, byte[] data);

    /**
     * Derives a key using PBKDF2 with a SHA-1 HMAC.
     *
     * @param password Password to use when deriving keys.
     * @param salt Salt to use when deriving keys.
     * @param derivedKey Output buffer, where the derived key will be written.
     * @param iterations Number of iterations to use in the derivation.
     * @return Result of the native derivation.
     */
    public static native int deriveKey(
            byte[] password, byte[] salt,
            byte[] derivedKey, int iterations
    );
}
