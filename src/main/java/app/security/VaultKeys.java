/*
 * Keeps vault key material in Android shared preferences, wrapped by an RSA key pair in the
 * AndroidKeyStore. encryptAndStoreKeys creates the pair when it is missing, encrypts with
 * buildKeyParams and buildCipherParams, and saves URL-safe Base64; decryptKeys reverses that path
 * with the same alias and cipher parameters. vaultKeysExist and vaultKeysDeletion check or remove
 * an alias together with its preference file, and deleteVaultKeys applies them to two name pairs
 * built from the NaGuid. decryptString is a separate AES-CBC path that takes a secret key from the
 * same keystore and an IV from configuration. Failures are reported as broadcasts through the
 * static context.
 */
package app.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;

import com.lanretro.idsc.IdscPreference;
import com.lanretro.mobile.idsc.shared.config.ConfigurationManager;
import com.lanretro.mobile.idsc.shared.util.Utils;
import com.lanretro.secureenclave.EnclaveRecord;
import com.lanretro.secureenclave.KeyDataException;
import com.lanretro.secureenclave.LabeledStrings;
import com.lanretro.secureenclave.SecureBinary;
import com.lanretro.secureenclave.SecureEnclaveKeyManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import app.logging.LoggingController;

public class VaultKeys {

    /**
     * Log tag passed to LoggingController for failures in this class.
     */
    public static final String TAG = "cd.h";
    /**
     * Shared Context used for broadcasts and for opening preference files; it must be assigned
     * before broadcastMessage or vaultKeysDeletion run.
     */
    public static Context context;

    /**
     * Sends a broadcast with the given action and a single string extra under key, using the
     * shared context.
     */
    public static void broadcastMessage(String action, String key, String message) {
        IdsafeUtils.sendBroadcastWithStrings(context, action, key, message);
    }

    /**
     * Reads the URL-safe, unwrapped Base64 value that encryptAndStoreKeys stored under prefKey and
     * decrypts it with the pair named keyAlias, using the same cipher parameters as encryption.
     */
    @SuppressLint(value = "NewApi")
    public static byte[] decryptKeys(String keyAlias, String prefKey, String prefName) throws KeyDataException {
        try {
            SecureEnclaveKeyManager mgr = new SecureEnclaveKeyManager("AndroidKeyStore");
            // Stored value is Base64 with URL_SAFE | NO_WRAP flags
            byte[] encryptedBuffer = Base64.decode(Utils.getPreference(prefKey, prefName), Base64.URL_SAFE | Base64.NO_WRAP);
            // The decrypted SecureBinary is handed back as a byte array through unmask.
            return mgr.decrypt(new SecureBinary(encryptedBuffer),
                    VaultKeys.buildCipherParams(keyAlias)).unmask();
        }
        catch (KeyPermanentlyInvalidatedException ex) {
            // An invalidated key can never decrypt again, so the key and its whole preference file
            // are removed before the failure is broadcast and rethrown; the next
            // encryptAndStoreKeys call then creates a fresh pair for the alias.
            LoggingController.log(Level.SEVERE, TAG, "decryptAndFetchKeys", ex.getMessage());
            VaultKeys.vaultKeysDeletion(prefName, keyAlias);
            VaultKeys.broadcastMessage("com.lanretro.idsafe.vault.KeyStore.message",
                    "com.lanretro.idsafe.vault.StoreKeys.fetch.message", ex.getMessage());
            throw new KeyDataException("Key permanently invalidated");
        }
        catch (KeyDataException ex) {
            // Other decryption failures leave the key and stored data in place; a broadcast is
            // sent, and a new exception with a fixed message replaces the original.
            VaultKeys.broadcastMessage("com.lanretro.idsafe.vault.KeyStore.message",
                    "com.lanretro.idsafe.vault.StoreKeys.decrypt.message", ex.getMessage());
            throw new KeyDataException("Error in decryption");
        }
    }

    /**
     * Decrypts standard-Base64 AES-CBC ciphertext with the secret key at keyAlias and returns it
     * as UTF-8 text, or null when any of the caught keystore or cipher exceptions occurs.
     */
    public static String decryptString(String keyAlias, String encoded) {
        Throwable error;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore must be loaded, here with a null parameter, before keys can be
            // read from it.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyAlias, null);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // The IV comes from configuration under the NA value plus the suffix _IV, so it must
            // match the IV used when the text was encrypted.
            String iv = ConfigurationManager.getInstance().getEncryptionIV(IdscPreference.getNA()
                + "_IV");
            // Mode 2 is Cipher.DECRYPT_MODE
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decode(iv, Base64.DEFAULT)));
            // Reading through the CipherInputStream yields the decrypted bytes one at a time until
            // -1 marks the end.
            CipherInputStream stream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(
                encoded, 0)), cipher);
            // Bytes are gathered in a list because the plaintext length is not known in advance,
            // then copied into an array of exactly that size.
            ArrayList bytes = new ArrayList();
            while (true) {
                int read = stream.read();
                if (read == -1) {
                    break;
                }

                bytes.add(Byte.valueOf(((byte) read)));
            }

            byte[] plain = new byte[bytes.size()];
            int index = 0;
            while (index < plain.length) {
                plain[index] = (Byte) bytes.get(index);
                ++index;
            }

            return new String(plain, 0, plain.length, "UTF-8");
        }
        catch (KeyStoreException ex) {
            error = ex;
        }
        catch (CertificateException ex) {
            error = ex;
        }
        catch (IOException ex) {
            error = ex;
        }
        catch (NoSuchAlgorithmException ex) {
            error = ex;
        }
        catch (InvalidAlgorithmParameterException ex) {
            error = ex;
        }
        catch (InvalidKeyException ex) {
            error = ex;
        }
        catch (NoSuchPaddingException ex) {
            error = ex;
        }
        catch (UnrecoverableKeyException ex) {
            error = ex;
        }

        // Every caught exception ends here; only its message is read and null is returned, so
        // callers must check for null.
        error.getMessage();
        return null;
    }

    /**
     * Removes two key-and-preference pairs for the current NaGuid; each pair is deleted only when
     * vaultKeysExist reports its key and all three preference values present.
     */
    public static void deleteVaultKeys() {
        if (VaultKeys.vaultKeysExist("com.lanretro.idsafe.data." + IdscPreference.getNaGuid(),
                "com.lanretro.idsafe.PasswordKey.npw." + IdscPreference.getNaGuid())) {
            VaultKeys.vaultKeysDeletion("com.lanretro.idsafe.data." + IdscPreference.getNaGuid(),
                    "com.lanretro.idsafe.PasswordKey.npw." + IdscPreference.getNaGuid());
        }

        if (VaultKeys.vaultKeysExist("com.lanretro.idsafe.data.npw." + IdscPreference.getNaGuid()
                , "com.lanretro.idsafe.Password.npw." + IdscPreference.getNaGuid())) {
            VaultKeys.vaultKeysDeletion("com.lanretro.idsafe.data.npw." + IdscPreference.getNaGuid
                    (), "com.lanretro.idsafe.Password.npw." + IdscPreference.getNaGuid());
        }
    }

    /**
     * Deletes the keystore entry if present, then clears every value in the named preference file;
     * any exception is logged under TAG and swallowed, so a later step may not have run.
     */
    public static void vaultKeysDeletion(String prefName, String keyAlias) {
        try {
            SecureEnclaveKeyManager mgr = new SecureEnclaveKeyManager("AndroidKeyStore");
            if (mgr.keyExists(keyAlias)) {
                mgr.deleteKey(keyAlias);
            }

            SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
            editor.clear();
            // commit writes synchronously, so the cleared file is on disk when the method returns.
            editor.commit();
        }
        catch (Exception ex) {
            LoggingController.log(Level.SEVERE, VaultKeys.TAG, "deleteVaultKeysOnKeystore", ex
                .getMessage());
        }
    }

    public static boolean vaultKeysExist(String prefName, String keyAlias) {
        boolean exists = false;
        try {
            exists = new SecureEnclaveKeyManager("AndroidKeyStore").keyExists(keyAlias);
            // exists is false here, so returning it skips the preference checks.
            if (!exists) {
                return exists;
            }

            if (Utils.getPreference("challengeKey", prefName).isEmpty()) {
                return false;
            }

            if (Utils.getPreference("encryptionKey", prefName).isEmpty()) {
                return false;
            }

            if (Utils.getPreference("obfuscationKey", prefName).isEmpty()) {
                return false;
            }

            return true;
        }
        catch (Exception ex) {
            LoggingController.log(Level.SEVERE, VaultKeys.TAG, "doesVaultKeysExistOnKeystore", ex
                .getMessage());
            return false;
        }
    }

    /**
     * Encrypts keys with the pair at keyAlias and stores the result under prefKey in prefName as
     * URL-safe, unwrapped Base64, the format decryptKeys decodes; it returns true on success.
     */
    public static boolean encryptAndStoreKeys(byte[] keys, String keyAlias, String prefKey, String prefName) {
        try {
            SecureEnclaveKeyManager mgr = new SecureEnclaveKeyManager("AndroidKeyStore");
            // Without secure hardware, nothing is created or stored and false is returned.
            if (!mgr.isSecureHardwareAvailable()) {
                return false;
            }
            // The pair is created once per alias and reused afterwards, so an existing pair keeps
            // the parameters it was created with.
            if (!mgr.keyExists(keyAlias)) {
                mgr.createKeyPair(VaultKeys.buildKeyParams(keyAlias));
            }
            SecureBinary encrypted = mgr.encrypt(new SecureBinary(keys), VaultKeys.buildCipherParams
                (keyAlias), VaultKeys.buildKeyParams(keyAlias));
            Utils.setPreference(prefKey, Base64.encodeToString(encrypted.unmask(), Base64.URL_SAFE | Base64.NO_WRAP), prefName);
            return true;
        }
        catch (KeyDataException exp) {
            // Only KeyDataException is turned into a broadcast and false; any other exception
            // propagates to the caller.
            VaultKeys.broadcastMessage("com.lanretro.idsafe.vault.KeyStore.message",
                    "com.lanretro.idsafe.vault.StoreKeys.message", exp.getMessage());
            return false;
        }
    }

    /**
     * Builds the key-pair record for an alias, setting AndroidKeyStore, RSA, OAEP padding, SHA-256
     * and 2048 on its fields; encryptAndStoreKeys passes this same record to both creation and
     * encryption.
     */
    public static EnclaveRecord buildKeyParams(String subject) {
        EnclaveRecord param = new EnclaveRecord();
        param.setSubject(subject);
        param.setRetries(60);
        param.setOwner("SHA-256");
        param.setTitle("AndroidKeyStore");
        param.setSummary("RSA");
        param.setDetail("OAEPPadding");
        param.setEnabled(false);
        param.setCount(2048);
        return param;
    }


    /**
     * Cipher parameters shared by encryption and decryption, so that both use RSA/ECB with OAEP,
     * SHA-256 and MGF1 on the AndroidKeyStore key named by tag.
     */
    public static LabeledStrings buildCipherParams(String tag) {
        LabeledStrings param = new LabeledStrings();
        param.setTag(tag);
        param.setLabel("AndroidKeyStore");
        param.setNote("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        return param;
    }

    /**
     * These names carry a v3 segment, while deleteVaultKeys builds names without it, so these
     * files are not cleared there.
     */
    public static String getDataPrefName() {
        return "com.lanretro.idsafe.data.npw.v3." + IdscPreference.getNaGuid();
    }

    public static String getPasswordPrefName() {
        return "com.lanretro.idsafe.Password.npw.v3." + IdscPreference.getNaGuid();
    }
}
