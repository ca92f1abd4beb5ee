/*
 * Encrypts strings with one AES-256 data key that is cached in memory after first use. getKey
 * either unwraps the stored key with the keystore key or, when either is missing, makes a new
 * keystore key and a random data key and stores the wrapped form. crypt performs both the wrapping
 * and the value encryption, always in the IV-prefixed layout. Failures come back as null.
 */
package com.brarilia.common.security.new_aes;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.security2.SettingsStore;

/**
 * AES-256/CBC for SecureDatabase values, each stored as IV (16 bytes) + cipher text. The data key
 * is made on first use and kept in the settings keys row, wrapped by an AndroidKeyStore key, so
 * SecureDatabase must be initialized before the first encrypt or decrypt.
 */
public class AesEncryption {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String WRAP_KEY_ALIAS = "BrariliaSecureDatabaseKeyAlias";
    /**
     * For AES the two padding names mean the same thing. The keystore key is declared with PKCS7,
     * so the wrap cipher uses that name.
     */
    private static final String WRAP_ALGORITHM = "AES/CBC/PKCS7Padding";
    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
    /**
     * One AES block, which is the size of a CBC IV.
     */
    private static final int IV_LENGTH = 16;

    /**
     * Created lazily under getInstance's lock, so the cached key is shared process-wide.
     */
    private static AesEncryption instance;
    private SecretKey key;

    public static synchronized AesEncryption getInstance() {
        if (instance == null) {
            instance = new AesEncryption();
        }
        return instance;
    }

    /**
     * Returns null when the value can't be encrypted.
     */
    public byte[] encrypt(String value) {
        try {
            // A null value is not handled here and throws.
            return crypt(ALGORITHM, Cipher.ENCRYPT_MODE, getKey(), value.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | IOException e) {
            return null;
        }
    }

    /**
     * Returns null when the blob can't be decrypted with the current key.
     */
    public String decrypt(byte[] blob) {
        try {
            // IllegalArgumentException is caught too, for example when a blob shorter than 16
            // bytes cannot yield an IV.
            return new String(crypt(ALGORITHM, Cipher.DECRYPT_MODE, getKey(), blob), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Synchronized so concurrent first calls don't each create and store a different key.
     */
    private synchronized SecretKey getKey() throws GeneralSecurityException, IOException {
        if (key == null) {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            Key wrapKey = keyStore.containsAlias(WRAP_KEY_ALIAS) ? keyStore.getKey(WRAP_KEY_ALIAS, null) : null;
            byte[] wrapped = SettingsStore.loadEncryptionKeys();
            byte[] raw;
            // Both halves are needed. If only one exists, a fresh key is made, and values
            // encrypted under the old key then decrypt to null.
            if (wrapKey != null && wrapped != null) {
                raw = crypt(WRAP_ALGORITHM, Cipher.DECRYPT_MODE, wrapKey, wrapped);
            } else {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
                // Generated under the same alias, so it takes the place of any existing keystore
                // key.
                keyGenerator.init(new KeyGenParameterSpec.Builder(WRAP_KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setKeySize(256)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                // Thirty-two random bytes form the AES-256 data key, and only its wrapped form is
                // persisted.
                raw = new byte[32];
                new SecureRandom().nextBytes(raw);
                SettingsStore.setEncryptionKeys(crypt(WRAP_ALGORITHM, Cipher.ENCRYPT_MODE, keyGenerator.generateKey(), raw));
            }
            key = new SecretKeySpec(raw, "AES");
        }
        return key;
    }

    /**
     * Encrypting gives IV + cipher text; decrypting takes the same layout.
     */
    private static byte[] crypt(String algorithm, int mode, Key key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(algorithm);
        if (mode == Cipher.ENCRYPT_MODE) {
            // No IV is supplied, so the cipher picks a random one that is prepended to the output.
            cipher.init(mode, key);
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(data);
            // For example, wrapping the 32-byte key gives 48 padded bytes of cipher text plus the
            // 16-byte IV, 64 bytes in all.
            byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return result;
        }
        // The first 16 bytes are read as the IV and the rest as cipher text.
        cipher.init(mode, key, new IvParameterSpec(data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
