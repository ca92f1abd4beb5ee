/*
 * Pairs a symmetric SecretKey with its initialization vector in final fields; the iv array is
 * stored and returned as the same instance, so a write to it is seen by every holder.
 */
package crypto;

import javax.crypto.SecretKey;

/**
 * Symmetric key holder
 */
public class KeyMaterial {
    public final SecretKey secretKey;
    public final byte[] iv;

    public KeyMaterial(SecretKey secretKey, byte[] iv) {
        this.secretKey = secretKey;
        this.iv = iv;
    }

    public SecretKey getSecretKey() {
        return secretKey;
    }

    public byte[] getIv() {
        return iv;
    }
}
