package com.lanretro.idsc.deprecated.dsp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.security.DebugLog;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts Base64 AES-CBC text. Its AES key is kept Base64-encoded and RSA-encrypted in the
 * "DataCipher" preferences, with the RSA key under the Keystore alias "CrossAppSsoAccountCrypt".
 */
public class DataCipher {

    @NonNull
    public final Context context;

    public DataCipher(@NonNull final Context context) {
        // Keeps only the application context, so an instance does not hold an Activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Decrypt the data after Base64 decoded.
     *
     * @param base64AESEncrypted Base64 encoded ciphertext.
     * @return readable original data.
     *
     * @throws InvalidKeyException If it is key issue.
     * @throws UnsupportedOperationException If this operating system not support current crypto algorithm.
     * @throws GeneralSecurityException For other crypto issue.
     * @throws UnsupportedEncodingException If this operating system not support UTF-8.
     */
    @Nullable
    public String decrypt(@Nullable final String base64AESEncrypted)
            throws UnsupportedOperationException, GeneralSecurityException,
            UnsupportedEncodingException {
        // Null and "" are returned unchanged without any key lookup.
        if (TextUtils.isEmpty(base64AESEncrypted)) {
            return base64AESEncrypted;
        }

        // IllegalArgumentException is caught before the broader RuntimeException.
        // GeneralSecurityExceptions from key loading and the cipher pass through unchanged.
        try {
            // Read AES key from file
            SecretKeySpec keySpec = loadAesKey();

            // Base64 decode the encrypted data
            byte[] encryptedData = Base64.decode(base64AESEncrypted, Base64.NO_WRAP);

            // Decrypt
            byte[] decryptedData = aesCrypt(keySpec, encryptedData, Cipher.DECRYPT_MODE);

            // Map to original string
            return new String(decryptedData, "UTF-8");
        } catch (IllegalArgumentException e) {
            // Malformed Base64 input is reported as an encoding error.
            throw new UnsupportedEncodingException("Incorrect padding");
        } catch (RuntimeException e) {
            // Other runtime failures are reported as a block size error.
            throw new IllegalBlockSizeException("wrong final block length");
        }
    }

    /**
     * opMode is Cipher.ENCRYPT_MODE or DECRYPT_MODE. With PKCS5 padding, ciphertext is a multiple
     * of 16 bytes: a 20-byte plaintext gives 32 bytes.
     */
    @NonNull
    public final byte[] aesCrypt(@NonNull final SecretKeySpec keySpec, @NonNull final byte[] data, final int opMode)
            throws GeneralSecurityException {
        // Initiate the IV to "0x00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"
        byte[] ivData = new byte[16];
        Arrays.fill(ivData, (byte) 0);
        IvParameterSpec iv = new IvParameterSpec(ivData);

        // Run the cipher in the requested mode.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(opMode, keySpec, iv);
        return cipher.doFinal(data);
    }

    @NonNull
    public final SecretKeySpec loadAesKey() throws GeneralSecurityException {
        // Read the encrypted AES key from file
        String base64AESKeyEncrypted = getPreferences().getString("AESKey", null);
        // A missing or empty stored key fails here, before any Keystore access.
        if (TextUtils.isEmpty(base64AESKeyEncrypted)) {
            // no AES key
            throw new InvalidKeyException("No AES key");
        }

        // Base64 decode the encrypted AES key
        byte[] aesKeyEncrypted;
        try {
            aesKeyEncrypted = Base64.decode(base64AESKeyEncrypted, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new InvalidKeyException("AES key error.", e);
        }

        // Decrypt the AES key by using the RSA Cipher.
        final KeyStore.PrivateKeyEntry entry = loadPrivateKeyEntry();
        // Null covers a missing alias, a wrong entry type and any Keystore failure.
        if (entry == null) {
            throw new InvalidKeyException("No RSA key");
        }
        // The unwrapped key length, 16, 24 or 32 bytes, selects AES-128, 192 or 256.
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsaCipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());

        // Got the AES key, decrypt successfully!
        byte[] keyBytes = rsaCipher.doFinal(aesKeyEncrypted);

        // To SecretKeySpec
        return new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
    }

    @Nullable // Because some exceptions thrown in the method.
    public final KeyStore.PrivateKeyEntry loadPrivateKeyEntry() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore must be loaded, with null parameters, before entries can be
            // read.
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry("CrossAppSsoAccountCrypt", null);
            if (entry == null) {
                DebugLog.info("sso.legacy.DataCipher", "No key alias.");
                return null;
            }
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                DebugLog.info("sso.legacy.DataCipher", "Not a private key entry.");
                return null;
            }
            return (KeyStore.PrivateKeyEntry) entry;
        } catch (Exception e) {
            DebugLog.error("sso.legacy.DataCipher", "", e);
            return null;
        }
    }

    public final SharedPreferences getPreferences() {
        return context.getSharedPreferences("DataCipher", Context.MODE_PRIVATE);
    }
}
