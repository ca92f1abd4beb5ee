/*
 * Produces six-digit time-based one-time codes from a Base32 secret. generate reads the current
 * interval from the clock and passes it as the counter to computeHotp, which takes an HMAC-SHA1 of
 * it keyed with the decoded secret. dynamicTruncate reduces that digest to an int, and padCode
 * turns the int into text.
 */
package auth.otp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.jboss.aerogear.security.otp.api.Base32;
import org.jboss.aerogear.security.otp.api.Digits;
import org.jboss.aerogear.security.otp.api.Hash;

import org.jboss.aerogear.security.otp.api.Clock;
import org.jboss.aerogear.security.otp.api.Hmac;

public class TotpGenerator {
    public final Clock clock;
    public final String secret;

    public TotpGenerator(String secret) {
        this.secret = secret;
        this.clock = new Clock();
    }

    // Takes four bytes at the offset given by the last byte and reduces them to six digits
    public final int dynamicTruncate(final byte[] bytes) {
        // The low four bits give an offset from 0 to 15, and a SHA-1 digest has 20 bytes, so
        // offset+3 stays in range. For example, a last byte of 0x5A gives offset 10, which reads
        // bytes 10 to 13.
        final int offset = bytes[bytes.length - 1] & 0xf;
        // Masking the first byte with 0x7f clears the sign bit, so the remainder is never
        // negative.
        return ((((bytes[offset] & 0x7f) << 24) |
                ((bytes[offset + 1] & 0xff) << 16) |
                ((bytes[offset + 2] & 0xff) << 8) |
                (bytes[offset + 3] & 0xff)) % Digits.SIX.getValue());
    }

    public final int computeHotp(final String secret, final long count) {
        byte[] hotpBytes = {};

        try {
            // This uses the secret parameter, not the field, and a secret that is not valid Base32
            // surfaces as IllegalArgumentException.
            hotpBytes = new Hmac(Hash.SHA1, Base32.decode(secret), count).digest();
        } catch (NoSuchAlgorithmException | InvalidKeyException | Base32.DecodingException e) {
            throw new IllegalArgumentException("Unable to compute code from secret", e);
        }

        return dynamicTruncate(hotpBytes);
    }

    public final String padCode(final int code) {
        // Left-pads with zeros to six characters, so 4521 becomes "004521".
        return String.format("%06d", code);
    }

    public String generate() {
        return padCode(computeHotp(secret, clock.getCurrentInterval()));
    }
}
