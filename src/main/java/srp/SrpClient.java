/*
 * Holds the client side of an SRP-6 exchange over the group (N, g). Once the server's public value
 * arrives, it validates that value, hashes both public values into the scrambler u and derives the
 * shared secret. init or initFromParams must run first, and privateKey, ephemeralSecret and
 * clientPublic must already be set, because nothing in this class fills them.
 */
package srp;

import java.math.BigInteger;
import java.security.SecureRandom;

import java.security.MessageDigest;
import org.bouncycastle.crypto.params.SRP6GroupParameters;

public class SrpClient {
    public BigInteger N;
    public BigInteger g;
    public SecureRandom random;
    public MessageDigest digest;
    public BigInteger privateKey;
    public BigInteger ephemeralSecret;
    public BigInteger clientPublic;
    public BigInteger scrambler;
    public BigInteger serverPublic;
    public BigInteger sharedSecret;

    /**
     * Stores B mod N, u = H(pad(A), pad(B)) and the secret in fields, in that order, because
     * computeSecret reads the first two. Throws IllegalArgumentException when B mod N is 0.
     */
    public BigInteger deriveSharedSecret(BigInteger foundServerPublic) {
        serverPublic = SrpMath.validatePublicValue(N, foundServerPublic);
        scrambler = SrpMath.computeScrambler(digest, N, clientPublic, serverPublic);
        sharedSecret = computeSecret();
        return sharedSecret;
    }

    /**
     * Computes S = (B − k·g^x mod N)^(a + u·x) mod N, with k = H(pad(N), pad(g)), x = privateKey
     * and a = ephemeralSecret. The outer mod keeps the base non-negative; for example, B=3, k·g^x
     * mod N=5 and N=7 give (−2) mod 7 = 5.
     */
    public final BigInteger computeSecret() {
        BigInteger foundMultiplier = SrpMath.computeMultiplier(digest, N, g);
        BigInteger foundExponent = scrambler.multiply(privateKey).add(ephemeralSecret);
        BigInteger foundBase = serverPublic.subtract(g.modPow(privateKey, N).multiply(foundMultiplier).mod(N)).mod(N);
        return foundBase.modPow(foundExponent, N);
    }

    public void init(BigInteger N, BigInteger g, MessageDigest digest, SecureRandom random) {
        this.N = N;
        this.g = g;
        this.digest = digest;
        this.random = random;
    }

    public void initFromParams(SRP6GroupParameters params, MessageDigest digest, SecureRandom random) {
        init(params.getN(), params.getG(), digest, random);
    }
}
