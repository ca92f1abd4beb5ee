/*
 * Carries a labeled key bundle with parameters, public key, indices, certificate and a signature
 * digest. It passes true to LabeledBundle, which BouncyCastle reports through isPrivate(). The key
 * array is expanded from a KeySet once, at construction.
 */
package bundles;

import keys.Digest;
import keys.DigestUtil;
import keys.Key;
import keys.KeyParams;
import keys.KeySet;
import keys.SignedData;

public class KeyBundle extends LabeledBundle {

    public KeyParams keyParams;
    public Key publicKey;
    public Digest signature;
    public int primaryIndex;
    public int secondaryIndex;
    public SignedData certificate;
    public Key[] keyPairs;

    public KeyBundle(int primaryIndex, int secondaryIndex, KeyParams keyParams,
            Key publicKey, Digest signature, SignedData certificate, String label) {
        super(true, label);
        this.primaryIndex = primaryIndex;
        this.secondaryIndex = secondaryIndex;
        this.keyParams = keyParams;
        this.publicKey = publicKey;
        this.signature = signature;
        this.certificate = certificate;
        this.keyPairs = new KeySet(keyParams, publicKey).toArray();
    }

    /**
     * Derives the signature with DigestUtil.compute over keyParams and publicKey before
     * delegating, so this constructor always stores a computed digest, while the longer one stores
     * whatever signature it is handed.
     */
    public KeyBundle(int primaryIndex, int secondaryIndex, KeyParams keyParams,
            Key publicKey, SignedData certificate, String label) {
        this(primaryIndex, secondaryIndex, keyParams, publicKey, DigestUtil.compute(keyParams, publicKey),
                certificate, label);
    }

    public KeyParams getKeyParams() {
        return keyParams;
    }

    public Key getPublicKey() {
        return publicKey;
    }

    public Digest getSignature() {
        return signature;
    }

    public int getSecondaryIndex() {
        return secondaryIndex;
    }

    public int getPrimaryIndex() {
        return primaryIndex;
    }

    public SignedData getCertificate() {
        return certificate;
    }
}
