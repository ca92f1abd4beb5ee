/*
 * Stands in for the Android keystore (a device): the KeyStore "AndroidKeyStore", reading the
 * process-wide entries that StandInKeyGenerator and StandInKeyPairGenerator store. load(null)
 * takes no stream or password; entries are made only by those generators.
 */
package stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.SecretKey;

final class StandInKeyStore extends KeyStoreSpi {

    private static AndroidKeyStoreProvider.Entry entry(String alias) {
        return alias == null ? null : AndroidKeyStoreProvider.ENTRIES.get(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        AndroidKeyStoreProvider.Entry entry = entry(alias);
        return entry == null ? null : entry.key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate certificate = engineGetCertificate(alias);
        return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        AndroidKeyStoreProvider.Entry entry = entry(alias);
        return entry == null ? null : entry.certificate;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        AndroidKeyStoreProvider.Entry entry = entry(alias);
        return entry == null ? null : entry.created;
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
        Key key = engineGetKey(alias, null);
        if (key instanceof SecretKey) return new KeyStore.SecretKeyEntry((SecretKey) key);
        if (key instanceof PrivateKey) {
            return new KeyStore.PrivateKeyEntry((PrivateKey) key, engineGetCertificateChain(alias));
        }
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("Keys are made by the AndroidKeyStore generators");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("Keys are made by the AndroidKeyStore generators");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("Keys are made by the AndroidKeyStore generators");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        if (alias != null) AndroidKeyStoreProvider.ENTRIES.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(AndroidKeyStoreProvider.ENTRIES.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return entry(alias) != null;
    }

    @Override
    public int engineSize() {
        return AndroidKeyStoreProvider.ENTRIES.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return entry(alias) != null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("The AndroidKeyStore can't be written out");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        if (stream != null) throw new IllegalArgumentException("The AndroidKeyStore takes no stream");
    }
}
