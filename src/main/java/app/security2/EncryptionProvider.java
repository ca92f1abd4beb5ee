/*
 * Derives one AES key and a per-name IV, and turns strings into hex ciphertext and back for the
 * legacy settings store. The key is the first 16 bytes of a SHA-256 hash over a seed string
 * followed by the password. That seed is read from the settingRegisteredPath row of the legacy
 * database, or written there on first use, so LegacySecureDatabase must be initialized before the
 * first key is built. Callers pass the setting name as the IV seed, so a given name gives the same
 * IV on every call. A one-permit Semaphore serializes encryption and decryption on the shared
 * Cipher.
 */
package app.security2;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.Semaphore;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionProvider {

    /**
     * Set by initialize and returned by getInstance; each initialize call replaces it along with
     * its cached keys.
     */
    public static EncryptionProvider instance;
    /**
     * Hex seed that is put in front of the password when the key is hashed; initSeed fills it from
     * the database.
     */
    public static String secureRandomSeed;
    /**
     * Sixteen bytes from SecureRandom.getSeed, turned into 32 hex characters once when the class
     * loads; it becomes the seed only when the database has none stored yet.
     */
    public static final String randomSeed = toHex(SecureRandom.getSeed(16));
    public final String CHARSET = "UTF-8";

    /**
     * cipher and digest stay null if either getInstance call in the constructor throws, because
     * that exception is swallowed.
     */
    public Cipher cipher;
    public SecretKeySpec secretKey;
    public MessageDigest digest;
    /**
     * Encrypt and decrypt each hold the single permit across cipher.init and doFinal, so two
     * threads never interleave work on the one Cipher.
     */
    public final Semaphore lock = new Semaphore(1);
    /**
     * The 16-byte key is built on the first getKeyBytes call and reused after that; changing
     * password or the seed afterwards does not alter it.
     */
    public byte[] cachedKey = null;
    public String password;

    public EncryptionProvider(String password) {
        this.password = password;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
        }
    }

    /**
     * Lowercase hex, two characters per byte, high nibble first. For example, byte 0xA5 (−91)
     * masks to 165, giving 'a' from 165>>>4=10 and '5' from 165&15=5. Null input gives null, and
     * an empty array gives an empty string.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        final char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int j = 0;
        int v;
        for (int i = 0; i < bytes.length; i++) {
            v = bytes[i] & 0xFF;
            hexChars[j++] = hexArray[v >>> 4];
            hexChars[j++] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static synchronized EncryptionProvider getInstance() {
        if (instance == null) {
            throw new RuntimeException("encryption provider must be first be initialized by calling 'init'");
        }
        return instance;
    }

    /**
     * Loads the seed from the database on the first call, or again while the seed is still empty.
     */
    public static String getSecureRandomSeed() {
        if (TextUtils.isEmpty(secureRandomSeed)) {
            initSeed();
        }
        return secureRandomSeed;
    }

    /**
     * Inverse of toHex for even-length text. For example, "a5" gives (10<<4)+5 = 165, stored as
     * byte −91. Null or one-character input gives null.
     */
    public static byte[] fromHex(String s) {
        if (s == null || s.length() < 2)
            return null;

        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Replaces any earlier instance, so that instance's cached key and secret key are no longer
     * used.
     */
    public static EncryptionProvider initialize(String password) {
        instance = new EncryptionProvider(password);

        return instance;
    }

    /**
     * Reads the stored seed from the legacy settings table; when none is stored, it writes
     * randomSeed there so later runs derive the same key. putSetting encrypts through
     * encryptString, which returns the value unchanged for this name, and getSetting skips
     * decryption for it, so this row holds plain hex.
     */
    public static void initSeed() {
        String settingRegisteredPath = LegacySecureDatabase.getInstance().getSetting("settingRegisteredPath", SettingsStore.SETTINGS_TABLE, "");
        if (TextUtils.isEmpty(settingRegisteredPath)) {
            secureRandomSeed = randomSeed;
            LegacySecureDatabase.getInstance().putSetting("settingRegisteredPath", secureRandomSeed, SettingsStore.SETTINGS_TABLE);
        } else {
            secureRandomSeed = settingRegisteredPath;
        }
    }



    /**
     * Null or empty input, or a failed decryption, gives null; seed only selects the IV.
     */
    public String decryptString(String encrypted, String seed) {
        String result = null;
        if (seed != null && encrypted != null && encrypted.length() != 0 && seed.length() != 0) {
            byte[] decrypted = decryptToBytes(encrypted, seed);
            if (decrypted != null) {
                try {
                    // The bytes are read as UTF-8, the same charset encryptString uses to encode.
                    result = new String(decrypted, CHARSET);
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return result;
    }

    public byte[] decryptToBytes(String encrypted, String seed) {
        if (encrypted == null)
            return null;

        byte[] decrypted = null;
        try {
            // If the thread is interrupted while waiting for the permit, the interrupt flag is
            // restored and null is returned without touching the cipher.
            lock.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        try {
            byte[] ivBytes = deriveIv(seed, 16);
            // cipher.init resets the shared Cipher for this call, so no state carries over from
            // the previous operation.
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new IvParameterSpec(ivBytes));
            byte[] encryptedBytes = fromHex(encrypted);
            if (encryptedBytes != null) {
                // A wrong key or altered ciphertext fails inside doFinal, is caught below and
                // leaves decrypted null.
                decrypted = cipher.doFinal(encryptedBytes);
            }
        } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
        } finally {
            lock.release();
        }
        return decrypted;
    }

    /**
     * Encrypts a given plain text string and then transforms it into a hexa decimal string
     *
     * @param plainData the {@link String} to encrypt
     * @param seed      the value from which the IV is derived
     * @return a hexadecimal {@link String} representation of the encrypted cipher
     */
    public String encryptString(String plainData, String seed) {

        // the seed setting itself is stored unencrypted
        if("settingRegisteredPath".equals(seed)){
            return plainData;
        }
        String result = null;
        try {
            // Null plain text is encrypted as the empty string, so a stored null reads back as "".
            byte[] data = (plainData == null ? "" : plainData).getBytes(CHARSET);
            result = encryptBytes(data, seed);
        } catch (UnsupportedEncodingException e) {
        }

        return result;
    }

    /**
     * Encrypts the given bytes and then transforms them into a hexa decimal string
     *
     * @param plainData the plain data to encrypt
     * @param seed      the value from which the IV is derived
     * @return a hexadecimal {@link String} representation of the encrypted cipher
     */
    public String encryptBytes(byte[] plainData, String seed) {
        byte[] dataToEncrypt = plainData == null ? "".getBytes() : plainData;
        byte[] encrypted = null;
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        try {
            byte[] ivBytes = deriveIv(seed, 16);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), new IvParameterSpec(ivBytes));
            // Any failure leaves encrypted null, and toHex then makes the result null as well.
            encrypted = cipher.doFinal(dataToEncrypt);
        } catch (Exception ignored) {
        }
        String result = toHex(encrypted);
        lock.release();
        return result;
    }

    /**
     * The key is the first 16 bytes of SHA-256(seed + password) in UTF-8, which gives an AES-128
     * key. A null password is appended as the text "null" by string concatenation.
     */
    public final byte[] getKeyBytes() {
        if (cachedKey == null) {
            String key = getSecureRandomSeed();
            try {
                key += password;

                digest.update(key.getBytes(CHARSET));

                cachedKey = new byte[16];

                // digest() also resets the shared MessageDigest, so deriveIv's next update starts
                // a fresh hash.
                byte[] digestKey = digest.digest();

                System.arraycopy(digestKey, 0, cachedKey, 0, cachedKey.length);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return cachedKey;
    }

    /**
     * Hands back the bytes from getKeyBytes after wrapping them as an AES key spec.
     */
    public final byte[] getKeyMaterial() throws Exception {
        return new SecretKeySpec(getKeyBytes(), "AES").getEncoded();
    }

    /**
     * The key spec is built once and cached; if building it throws, the field stays null and the
     * next call tries again.
     */
    public final SecretKeySpec getSecretKey() {
        if (secretKey == null) {
            try {
                secretKey = new SecretKeySpec(getKeyMaterial(), "AES");
            } catch (Exception e) {
            }
        }
        return secretKey;
    }

    // the IV is the leading part of the SHA-256 hash of the given string
    public final byte[] deriveIv(String seed, int ivLength) {
        byte[] bytes = null;
        try {
            digest.update(seed.getBytes("UTF-8"));
            bytes = new byte[ivLength];
            byte[] digestBytes = digest.digest();
            // ivLength must be at most the 32-byte SHA-256 output or arraycopy throws; both
            // callers pass 16.
            System.arraycopy(digestBytes, 0, bytes, 0, bytes.length);
        } catch (UnsupportedEncodingException e) {
        }
        return bytes;
    }
}
