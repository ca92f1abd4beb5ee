/*
 * Stands in for the Android keystore, a device (keys held in the phone's secure hardware), which
 * Robolectric lacks: a JCA provider named "AndroidKeyStore" that keeps its keys in memory for the
 * life of the process. Serves what the app calls: the KeyStore, KeyGenerator AES and
 * KeyPairGenerator RSA (both from a KeyGenParameterSpec), SecretKeyFactory AES (KeyInfo), and the
 * ciphers "AES/CBC/PKCS7Padding" and "RSA/ECB/OAEPWithSHA-256AndMGF1Padding".
 */
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.security.Key;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {

    static final String NAME = "AndroidKeyStore";

    /** alias -> entry; one store for every KeyStore instance of the process. */
    static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    static final class Entry {
        final Key key;
        final Certificate certificate;
        final KeyGenParameterSpec spec;
        final int keySize;
        final Date created = new Date();

        Entry(Key key, Certificate certificate, KeyGenParameterSpec spec, int keySize) {
            this.key = key;
            this.certificate = certificate;
            this.spec = spec;
            this.keySize = keySize;
        }
    }

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the Android keystore");
        add("KeyStore", NAME);
        add("KeyGenerator", "AES");
        add("KeyPairGenerator", "RSA");
        add("SecretKeyFactory", "AES");
        add("Cipher", "AES/CBC/PKCS7Padding");
        add("Cipher", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
    }

    private void add(String type, String algorithm) {
        putService(new Service(this, type, algorithm, getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                switch (type) {
                    case "KeyStore": return new StandInKeyStore();
                    case "KeyGenerator": return new StandInKeyGenerator();
                    case "KeyPairGenerator": return new StandInKeyPairGenerator();
                    case "SecretKeyFactory": return new StandInKeyFactory();
                    default: return algorithm.startsWith("AES")
                            ? new StandInCipher("AES/CBC/PKCS5Padding", null)
                            : new StandInCipher("RSA/ECB/OAEPPadding", StandInCipher.OAEP_SHA256_MGF1_SHA1);
                }
            }
        });
    }

    /**
     * Adds the provider after the platform's own ones, so that its ciphers serve only what they
     * don't. Idempotent; a copy left by another class loader (an earlier Robolectric sandbox) is
     * replaced.
     */
    public static synchronized void install() {
        Provider installed = Security.getProvider(NAME);
        if (installed instanceof AndroidKeyStoreProvider) return;
        if (installed != null) Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }
}
