/*
 * Holds an activity, that activity's fingerprint system service and an Android keystore loaded at
 * construction, and lets callers delete a keystore entry by alias.
 */
package app.security;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class FingerprintAuthenticator {

    public Activity activity;
    public FingerprintManager fingerprintManager;
    public KeyStore keyStore;


    public FingerprintAuthenticator(Activity activity) {

        this.activity = activity;

        try {
            if(activity != null){
                fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
            }
            // On a new object keyStore is still null here, so the keystore is fetched and then
            // loaded with a null parameter.
            if (keyStore == null) {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
            }

        } catch (KeyStoreException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (CertificateException e) {
        } catch (IOException e) {
        }

    }






    /**
     * Removes the entry under the given alias from the keystore loaded in the constructor; a
     * KeyStoreException is caught and not reported.
     */
    public void deleteKey(String KEY_NAME) {
        try {
            keyStore.deleteEntry(KEY_NAME);
        } catch (KeyStoreException exc) {
        }
    }




}
