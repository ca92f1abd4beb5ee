/*
 * Stands in for the Android keystore (a device): KeyPairGenerator "RSA" of the "AndroidKeyStore"
 * provider. It must be initialised with a KeyGenParameterSpec; the pair is stored under the spec's
 * alias: the private key as a KeystorePrivateKey (no encoded form, usable only through
 * StandInCipher, like a key kept in the device's hardware), the public key in a certificate.
 */
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;

final class StandInKeyPairGenerator extends KeyPairGeneratorSpi {

    private KeyGenParameterSpec spec;
    private SecureRandom random;

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
        }
        this.spec = (KeyGenParameterSpec) params;
        this.random = random != null ? random : new SecureRandom();
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
        throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
    }

    @Override
    public KeyPair generateKeyPair() {
        if (spec == null) throw new IllegalStateException("Not initialised");
        int keySize = spec.getKeySize() == -1 ? 2048 : spec.getKeySize();
        KeyPair pair;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(keySize, random);
            pair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
        PrivateKey privateKey = new KeystorePrivateKey(pair.getPrivate());
        AndroidKeyStoreProvider.ENTRIES.put(spec.getKeystoreAlias(), new AndroidKeyStoreProvider.Entry(
                privateKey, new PublicKeyCertificate(pair.getPublic()), spec, keySize));
        return new KeyPair(pair.getPublic(), privateKey);
    }

    /** A private key that stays inside the keystore: no encoded form. */
    static final class KeystorePrivateKey implements PrivateKey {
        final transient PrivateKey key;

        KeystorePrivateKey(PrivateKey key) {
            this.key = key;
        }

        @Override
        public String getAlgorithm() {
            return key.getAlgorithm();
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    /** Carries the public key of a pair; the callers read nothing else. Not signed. */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() throws CertificateEncodingException {
            throw new CertificateEncodingException("Stand-in certificate has no encoding");
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException("Stand-in certificate is not signed");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("Stand-in certificate is not signed");
        }

        @Override
        public String toString() {
            return "Stand-in certificate for " + publicKey;
        }
    }
}
