/*
 * Hashes strings to lower-case hex. hash and sha1 both give SHA-1, and sha256 hashes the value
 * joined with the salt. Every method encodes the input as UTF-8 inside digest.
 */
package prefs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lower-case hex digests of UTF-8 strings.
 */
public final class Sha1Hasher {

    private Sha1Hasher() {
    }

    public static String hash(String value) {
        return sha1(value);
    }

    public static String sha1(String value) {
        return digest("SHA-1", value);
    }

    /**
     * SHA-256 of the value followed by the salt.
     */
    public static String sha256(String value, String salt) {
        // Joining happens before hashing, so ("ab", "") gives the same digest as ("a", "b").
        return digest("SHA-256", value + salt);
    }

    private static String digest(String algorithm, String value) {
        try {
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Each byte becomes two hex digits, and a negative byte prints as its low byte,
                // for example -1 as "ff". SHA-1 therefore yields 40 characters and SHA-256 yields
                // 64.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1 and SHA-256, so a missing algorithm is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
