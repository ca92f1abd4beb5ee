/*
 * Helpers for SRP-6. Hashing two values padded to the byte length of N yields the multiplier k and
 * the scrambler u, and public values that are 0 mod N are rejected.
 */
package srp;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

import java.security.MessageDigest;

public class SrpMath {
    public static BigInteger ZERO = BigInteger.valueOf(0);
    public static BigInteger ONE = BigInteger.valueOf(1);
    public static final byte[] SEPARATOR = new byte[]{':'};


    public static BigInteger computeMultiplier(MessageDigest digest, BigInteger N, BigInteger g) {
        return hashPair(digest, N, N, g);
    }

    public static BigInteger computeScrambler(MessageDigest digest, BigInteger N, BigInteger clientPublic, BigInteger serverPublic) {
        return hashPair(digest, N, clientPublic, serverPublic);
    }

    /**
     * Left-pads with zero bytes to byteLength, and values that are already long enough come back
     * unpadded. For example, 1 with length 3 gives 00 00 01.
     */
    public static byte[] padToLength(BigInteger n, int byteLength) {
        byte[] rawPad;
        byte[] bytes = BigIntegers.asUnsignedByteArray(n);

        if (bytes.length >= byteLength) {
            rawPad = bytes;
        } else {
            rawPad = new byte[byteLength];
            System.arraycopy(bytes, 0, rawPad, rawPad.length - bytes.length, bytes.length);
        }

        return rawPad;
    }

    /**
     * byteLength rounds N's bit length up to whole bytes; for example, 2048 bits gives (2048+7)/8
     * = 256. The hash is read as a positive integer, and digest() resets the digest for the next
     * call.
     */
    public static BigInteger hashPair(MessageDigest digest, BigInteger N, BigInteger x, BigInteger y) {
        int byteLength = (N.bitLength() + 7) / 8;

        byte[] xbytes = padToLength(x, byteLength);
        byte[] ybytes = padToLength(y, byteLength);

        digest.update(xbytes, 0, xbytes.length);
        digest.update(ybytes, 0, ybytes.length);

        return new BigInteger(1, digest.digest());
    }

    /**
     * Returns the value reduced mod N, which is never negative; 0 and every multiple of N are
     * rejected.
     */
    public static BigInteger validatePublicValue(BigInteger N, BigInteger publicValue)
            throws IllegalArgumentException {

        BigInteger val = publicValue.mod(N);

        if (val.equals(ZERO)) {
            throw new IllegalArgumentException("Invalid public value: 0");
        }
        return val;
    }
}
