/*
 * Keeps a byte array XOR-masked in place with a random 128-byte key. mask() and unmask() apply the
 * same XOR, so each call toggles the stored bytes between masked and clear. unmask() returns the
 * internal array, which stays clear until mask() runs again.
 */
package com.lanretro.secureenclave;

import java.io.Serializable;
import java.security.SecureRandom;

public class SecureBinary implements Serializable {
    private static final long serialVersionUID = 1L;
    protected byte[] data;
    protected byte[] obfuscationKey;
    
    public SecureBinary(byte[] data) {
        super();
        // The caller's array is kept, not copied, so masking changes the caller's bytes too.
        this.data = data;
        this.obfuscationKey=new byte[128];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(obfuscationKey);
        this.mask();
    }

    public synchronized byte[] unmask() {
        if (this.obfuscationKey == null) {
            throw new IllegalArgumentException("obfuscationKey");
        }
        if (this.data == null) {
            return null;
        }

        int keyIdx = 0;
        for (int i = 0; i < this.data.length; i++, keyIdx++) {
            // Wraps the key index: with 128 key bytes, data index 130 is XORed with key byte 2.
            if (this.obfuscationKey.length == keyIdx) {
                keyIdx = 0;
            }
            this.data[i] ^= this.obfuscationKey[keyIdx];
        }
        return data;
    }

    /**
     * Obfuscate the data in place
     */
    public synchronized void mask() {
        if (this.obfuscationKey == null) {
            throw new IllegalArgumentException("obfuscationKey");
        }
        if (this.data == null) {
            return;
        }
        int keyIdx = 0;
        for (int i = 0; i < this.data.length; i++, keyIdx++) {
            if (this.obfuscationKey.length == keyIdx) {
                keyIdx = 0;
            }
            this.data[i] ^= this.obfuscationKey[keyIdx];
        }
    }

}
