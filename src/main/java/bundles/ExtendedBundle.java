/*
 * Holds the full key material of a long-form bundle: key parameters, public key, both indices,
 * certificate, revocation data and a digest. It also holds a fingerprint and a key array that the
 * constructor derives once from the parameters and public key. All fields stay public and mutable,
 * so changing keyParams or publicKey later leaves fingerprint and keyPairs as they were computed.
 */
package bundles;

import keys.Digest;
import keys.DigestUtil;
import keys.Key;
import keys.KeyParams;
import keys.KeySet;
import keys.SignedData;

/**
 * <tt>ExtendedBundle</tt> implements {@link BaseBundle2} for its "long" variant
 */
public class ExtendedBundle extends BaseBundle2 {

    public KeyParams keyParams;
    public Key publicKey;
    public int primaryIndex;
    public int secondaryIndex;
    public SignedData certificate;
    public SignedData revocation;
    public Digest digest;
    public Digest fingerprint;
    public Key[] keyPairs;

    /**
     * Takes secondaryIndex before primaryIndex, the reverse of KeyBundle's constructor, so callers
     * must pass the indices in this order.
     */
    public ExtendedBundle(int secondaryIndex, int primaryIndex, KeyParams keyParams, Key publicKey,
            SignedData certificate, SignedData revocation, Digest digest) {
        super(true, null);
        this.primaryIndex = primaryIndex;
        this.secondaryIndex = secondaryIndex;
        this.keyParams = keyParams;
        this.publicKey = publicKey;
        this.digest = digest;
        this.certificate = certificate;
        this.revocation = revocation;
        // The fingerprint is the DigestUtil.compute result over keyParams and publicKey, the same
        // value KeyBundle's shorter constructor stores as its signature; it has no getter and is
        // read through the public field.
        this.fingerprint = DigestUtil.compute(keyParams, publicKey);
        this.keyPairs = new KeySet(keyParams, publicKey).toArray();
    }

    public KeyParams getKeyParams() {
        return keyParams;
    }

    public Key getPublicKey() {
        return publicKey;
    }

    public int getPrimaryIndex() {
        return primaryIndex;
    }

    public int getSecondaryIndex() {
        return secondaryIndex;
    }

    public SignedData getCertificate() {
        return certificate;
    }

    public SignedData getRevocation() {
        return revocation;
    }

    public Digest getDigest() {
        return digest;
    }
}
