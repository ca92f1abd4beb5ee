package com.lanretro.vault;
import security.EncryptedObjectInputStream;
import app.security.IdsafeUtils;
import app.security.VaultKeys;
import com.lanretro.idsc.IdscPreference;
import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.idsc.data.type.SecureString;
import com.lanretro.idsc.exception.AuthExpireException;
import com.lanretro.idsc.exception.RatingThresholdException;
import com.lanretro.idsc.exception.VaultPwdResetSolveChallengeException;
import com.lanretro.oxygen.datastore.messages.DataStore;
import com.lanretro.oxygen.datastore.v2.messages.DataStoreV2;
import com.lanretro.spoc.SpocClient;
import com.lanretro.symoxygen.DatastoreClient;
import com.lanretro.symoxygen.OxygenResponse;
import com.lanretro.symoxygen.Session;
import com.lanretro.vault.data.IdscObject;
import com.lanretro.vault.data.Vault;
import com.lanretro.vault.data.type.VaultObjectStatus;
import com.lanretro.vault.exception.InvalidVaultPasswordException;
import com.lanretro.vault.exception.VaultException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import logging.LoggingController;
import oxygen.client.OxygenClient;
import spoc.SpocClientFactory;

public class OnlineVaultClient extends VaultClient implements SpocClient.MessageCallback, Runnable {
    public static int attemptCount;

    public boolean running = false;
    public boolean vaultOpen = false;

    public OxygenClient apiClient;
    public Session session;
    public DatastoreClient datastoreClient;

    public Thread syncThread;
    public final Object keyLock = new Object();
    public final Object cacheLock = new Object();

    public SpocClient spocClient;

    public ExecutorService executor;

    /**
     * This does nothing when there is no cache. On any read or decrypt failure, vault keeps its
     * previous value and the error is only logged. A failed close is also only logged.
     */
    public final void restoreCachedVault2() {
        if (!hasCache()) {
            return;
        }

        ObjectInputStream input = null;
        try {
            String persistenceFile = getDataFileName();
            input = new EncryptedObjectInputStream(this.context.openFileInput(persistenceFile));
            vault = (Vault) input.readObject();
        } catch (Exception e) {
            LoggingController.logWithHeader(Level.SEVERE, getClass().getName(), "getObfuscationKey : setVault",
                    "User has a local cached Vault.", true);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    String.format("hasVault(): close persistence file failed: %s", e.getMessage());
                    LoggingController.log(Level.INFO, getClass().getName(), "getObfuscationKey : setVault",
                            String.format("close persistence file exception: %s", e.getMessage()));
                }
            }
        }
    }

    /**
     * The cookie and ETag are cleared together, so the next request cannot reuse a stale ETag with
     * a new session.
     */
    @Override
    public void setEmptyAuthCookie() {
        session.setAuthCookie(null);
        session.setETag(null);
    }

    public final void startSpoc() {
        // An open vault, a loaded vault and a real user id are all required. Otherwise this
        // returns without registering.
        if (!this.vaultOpen) {
            LoggingController.log(Level.INFO, getClass().getName(), "enableSpoc", "enableSpoc()");
            return;
        }
        if (this.vault == null) {
            return;
        }

        // Registration is done under cacheLock and only while spocClient is null, so repeated
        // calls register once. attemptCount is reset only on a new registration.
        if (-1 != this.vault.getUserId()) {
            synchronized (this.cacheLock) {
                if (this.spocClient == null) {
                    this.spocClient = SpocClientFactory.getInstance();
                    this.spocClient
                            .register(this, 2, Long.toString(this.vault.getUserId()), 1, this.context);
                    attemptCount = 0;
                }
            }
        } else {
            LoggingController.log(Level.INFO, getClass().getName(), "enableSpoc",
                    "enableSpoc(): user id is -1, auto sync is not started");
        }
    }

    public boolean solveChallengeAndChangePassword(Vault tempVault, byte[] encryptionKey, byte[] obfuscationKey,
            byte[] challengePrivateKey, byte[] deviceKey, String passwordHint, SecureString newPassword,
            String path)
            throws VaultPwdResetSolveChallengeException, AuthExpireException, RatingThresholdException, IOException,
            NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        OxygenResponse response;
        int responseCode;
        try {
            response = datastoreClient.write(path, VaultNodes
                    .createValueNodeListWithKeys(tempVault, encryptionKey, obfuscationKey));

            responseCode = response.getCode();
            // A 503 is a rate limit and throws at once, leaving the auth cookie in place and
            // making no retry. Every other failure clears the cookie first, and only a 401 gets a
            // single retry.
            if (responseCode != 200 && responseCode != 206) {
                if (responseCode == 503) {
                    apiClient.reportError("vaultpasswordupdate/2/ratelimit", responseCode);
                    throw new RatingThresholdException(
                            "Rate-limit caused VaultPwdResetSolveChallengeException");
                }
                session.setAuthCookie(null);
                apiClient.reportError("vaultpasswordupdate", responseCode);
                // A 401 means the cookie or ETag is stale. The session is rebuilt from the stored
                // credential and the same node list is written once more. A second 401 broadcasts
                // message 5 and throws AuthExpireException.
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    //Session has expired, either authcookie or ETAG is invalid
                    setAuthCredential(getAuthCookie());
                    datastoreClient.initializeSession(session);
                    response = datastoreClient
                            .write(path, VaultNodes.createValueNodeListWithKeys(tempVault, encryptionKey,
                                    obfuscationKey));
                    responseCode = response.getCode();

                    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        apiClient.reportError("vaultpasswordupdate/2/nochallenge", responseCode);
                        broadcastVaultMessage(5);
                        throw new AuthExpireException(
                                "Oxygen server access session expired caused VaultPwdResetSolveChallengeException : "
                                        + "Response Code - " + String.valueOf(responseCode));
                    }
                    if (responseCode == 503) {
                        apiClient.reportError("vaultpasswordupdate/2/ratelimit", responseCode);
                        throw new RatingThresholdException(
                                "Rate-limit caused VaultPwdResetSolveChallengeException");
                    }
                    if (responseCode != 200
                            && responseCode != 206) {
                        apiClient.reportError("vaultpasswordupdate/2", responseCode);
                        throw new VaultPwdResetSolveChallengeException(
                                "VaultPwdReset Solve Challenge Exception : Response Code - " + String
                                        .valueOf(responseCode));
                    }
                }

            }

            // Only a 200 commits the change locally. A 206 passes the checks above but still ends
            // here with VaultPwdResetSolveChallengeException, so nothing below runs for it.
            if (responseCode != 200) {
                throw new VaultPwdResetSolveChallengeException(
                        "VaultPwdReset Solve Challenge Exception : Response Code - " + String
                                .valueOf(response.getCode()));

            } else {
                this.passwordHint = passwordHint;
                this.vaultPassword = newPassword;

                // update vault with new updates to obs and enc key
                this.vault.setEncryptionKey((encryptionKey));
                this.vault.setObfuscationKey((obfuscationKey));
                this.vault.setPdkSalt(tempVault.getPdkSalt());
                this.vault.setChallengeSalt(tempVault.getChallengeSalt());
                this.vault.setChallengeIV(tempVault.getChallengeIV());
                this.vault.setPasswordHint(passwordHint);
                this.vault.setChallengePrivateKey(new SecureBinary((challengePrivateKey)));
                this.vault.setProfile(tempVault.getProfiles());
                this.vault.setProfileId(tempVault.getProfileId());
                this.vault.setProfileVersion(tempVault.getProfileVersion());
                this.vault.setCognitoIdentityId(tempVault.getCognitoIdentityId());
                this.vault.setFileEncryptionKey(tempVault.getFileEncryptionKey());

                String dataPrefName = VaultKeys.getDataPrefName();

                // The in-memory vault, hint and password are already updated at this point. If the
                // device key cannot be stored, false is returned with those changes still in
                // memory, and cacheVault2 and preservePin do not run.
                if (!VaultKeys.encryptAndStoreKeys((deviceKey), VaultKeys.getEncryptionKeyRefId(), "challengeKey",
                        dataPrefName)) {
                    LoggingController.log(Level.INFO, getClass().getName(), "Failed to", "Encrypt and Save password");

                    return false;
                }

                // A clone, so later changes to the caller's array do not reach the stored device
                // key.
                this.deviceKey = new SecureBinary((byte[]) deviceKey.clone());

                // The contents are copied into the vault before it is cached, so the cache holds
                // the new keys. preservePin runs last, after the cache write.
                copyContentsTo(this.vault);
                cacheVault2();
                preservePin();
                return true;
            }
        } catch (IOException e) {
            if (IdsafeUtils.isAuthChallengeMissing(e)) {
                LoggingController.log(Level.INFO, getClass().getName(), "solveChallengeAndChangePassword",
                        "Login expired! Require user to re-login");
            }
            throw e;
        } catch (AuthExpireException e) {
            LoggingController.log(Level.INFO, getClass().getName(), "solveChallengeAndChangePassword", e.getMessage());
            throw e;
        } catch (RatingThresholdException e) {
            LoggingController.log(Level.INFO, getClass().getName(), "solveChallengeAndChangePassword", e.getMessage());
            throw e;
        }
    }

    public byte[] encryptPublicKey2(Vault tempVault, byte[] privKey, SecureString passwordHint) throws VaultException {
        try {
            byte[] iv = tempVault.getChallengeIV();
            byte[] salt = tempVault.getChallengeSalt();

            // The IV and salt must already be set on tempVault. A null value throws
            // IllegalStateException, not VaultException.
            if (iv == null) {
                String msg = "ChallengeIV is null";
                LoggingController.log(Level.INFO, getClass().getName(), "encryptPublicKey", msg);
                throw new IllegalStateException(msg);
            }
            if (salt == null) {
                String msg = "ChallengeSalt is null";
                LoggingController.log(Level.INFO, getClass().getName(), "encryptPublicKey", msg);
                throw new IllegalStateException(msg);
            }

            byte[] hashKey = null;

            String.format("encryptPublicKey(): ChallengeIV length: %d, ChallengeSalt length: %d", iv.length,
                    salt.length);
            SecureString key1 = new SecureString("CHALLENGE_KEY_PART_1_PLACEHOLDER");
            SecureString key2 = new SecureString("CHALLENGE_KEY_PART_2_PLACEHOLDER");
            String key3 = null;

            // Use the account GUID or the account name, depending on whether it is a legacy user or not
            if (tempVault.isLegacyChallengeFormat()) {
                key3 = IdscPreference.getNA();
                if (key3.length() == 0) {
                    LoggingController.log(Level.INFO, getClass().getName(), "encryptPublicKey", "Acme account is empty");
                    throw new IllegalStateException("Acme account is empty");
                }
            } else {
                key3 = IdscPreference.getNaGuid();
            }

            //calculate the final key
            SecureString passwd = new SecureString(key3);
            // The order of the parts is part of the derived key: account value, then key1, then
            // hint, then key2. Any change in order gives a different key, and the existing
            // challenge can no longer be read back.
            passwd.append(key1);
            passwd.append(passwordHint);

            passwd.append(key2);
            hashKey = Vault.PBKDF2(passwd, 32, salt, tempVault.getChallengePBKDF2Iteration()).access();
            SecretKeySpec keySpec = new SecretKeySpec(hashKey, "AES");
            IvParameterSpec parameterSpec = new IvParameterSpec(iv);
            // NoPadding means privKey must be a whole number of 16-byte AES blocks, or doFinal
            // throws IllegalBlockSizeException. For example, a 48-byte key gives 48 bytes of
            // ciphertext. The IV must be 16 bytes, or init throws
            // InvalidAlgorithmParameterException.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, parameterSpec);
            byte[] encryptedKey = cipher.doFinal(privKey);

            return encryptedKey;

        } catch (UnsupportedEncodingException e) {
            LoggingController.log(Level.INFO, getClass().getName(), "encryptPublicKey",
                    "UnsupportedEncodingException: " + e.getMessage());

            throw new VaultException("UnsupportedEncodingException: " + e.getMessage(), e);
        } catch (InvalidKeyException e) {
            LoggingController.log(Level.INFO, getClass().getName(), "encryptPublicKey",
                    "InvalidKeyException: " + e.getMessage());

            throw new VaultException("InvalidKeyException: " + e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            LoggingController.log(Level.INFO, getClass().getName(), "encryptPublicKey",
                    "NoSuchAlgorithmException: " + e.getMessage());

            throw new VaultException("NoSuchAlgorithmException: " + e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {
            LoggingController.log(Level.INFO, getClass().getName(), "encryptPublicKey",
                    "IllegalBlockSizeException: " + e.getMessage());

            throw new VaultException("IllegalBlockSizeException: " + e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            LoggingController.log(Level.INFO, getClass().getName(), "encryptPublicKey",
                    "NoSuchPaddingException: " + e.getMessage());

            throw new VaultException("NoSuchPaddingException: " + e.getMessage(), e);
        } catch (BadPaddingException e) {
            LoggingController.log(Level.INFO, getClass().getName(), "encryptPublicKey",
                    "BadPaddingException: " + e.getMessage());

            throw new VaultException("BadPaddingException: " + e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException e) {
            LoggingController.log(Level.INFO, getClass().getName(), "encryptPublicKey",
                    "InvalidAlgorithmParameterException: " + e.getMessage());

            throw new VaultException("InvalidAlgorithmParameterException: " + e.getMessage(), e);
        }
    }

    public final void startSyncThread() {
        // This is a no-op while a previous sync thread is alive, so at most one is started.
        // running is set before start, so the new thread sees true from its first check.
        if (this.syncThread != null && this.syncThread.isAlive()) {
            return;
        }

        if (!this.vaultOpen) {
            return;
        }

        if (this.vault == null) {
            return;
        }

        // A user id of -1 means no synced account, so no thread is started.
        if (-1 != this.vault.getUserId()) {
            this.running = true;
            this.syncThread = new Thread(this, "SyncThread");
            this.syncThread.start();
        }
    }

    @Override
    public boolean updateObject(IdscObject obj) {
        // The status is set before commitObject, so the commit treats the object as an update to
        // an existing entry.
        obj.setStatus(VaultObjectStatus.UPDATED);
        LoggingController
                .log(Level.INFO, getClass().getName(), "updateObject", "updating existing vault/login object");
        return commitObject(obj);
    }

    public final void readChallengeFromChangeList(Vault tempVault, DataStore.GetChangeListResponse2 resp, String debTag,
            ChallengeContext challengeContext) throws VaultException {
        String path;
        for (final DataStore.ReadPBagResponse bag : resp.getBagsList()) {
            path = bag.getAttributes().getPath();
            LoggingController.log(Level.INFO, getClass().getName(), debTag, String.format("  path=%s", path));
            String.format("  path=%s", path);
            // The IV and salt are stored with a CRC signature and are unwrapped before use.
            // Property names are matched ignoring case. Unknown names are skipped.
            if (path.equalsIgnoreCase("/32")) {

                for (final DataStore.Property prop : bag.getPropertiesList()) {

                    if (prop.getName().equalsIgnoreCase("challengeIV")) {
                        //get initVector
                        challengeContext.challengeBytes = Vault
                                .extractValueFromCRCSignature(prop.getDataBinary().toByteArray());
                        String.format("decryptChallenge - Got initVector from server getchanges. size: %d",
                                challengeContext.challengeBytes.length);
                        tempVault.setChallengeIV(challengeContext.challengeBytes);
                    } else if (prop.getName().equalsIgnoreCase("challengeSalt")) {
                        // get salt
                        challengeContext.challengeSalt = Vault
                                .extractValueFromCRCSignature(prop.getDataBinary().toByteArray());
                        String.format("decryptChallenge - Got salt from server getchanges /32. size: %d",
                                challengeContext.challengeSalt.length);
                        tempVault.setChallengeSalt(challengeContext.challengeSalt);
                    } else if (prop.getName().equalsIgnoreCase("Version")) {
                        tempVault.setProfileVersion(prop.getDataUint32());
                        String.format("    Version: %d", tempVault.getProfileVersion());
                    } else if (prop.getName().equalsIgnoreCase("{8CFB92F1-A13C-41b6-95D3-8C08390160C9}")) {
                        tempVault.setPasswordHint(prop.getDataString());
                        String.format("    Password hint: %s", tempVault.getPasswordHint());
                    }
                }

            }

            // These fallbacks and null checks run once per bag, inside the loop. Any bag listed
            // before "/32" therefore needs tempVault to hold an IV and salt already, or the method
            // throws before "/32" is read.
            if (null == challengeContext.challengeBytes) {
                LoggingController.log(Level.INFO, getClass().getName(), debTag,
                        "Got null initVector from server getchanges, using tempVault's IV");
                challengeContext.challengeBytes = tempVault.getChallengeIV();
            }
            if (null == challengeContext.challengeSalt) {
                LoggingController.log(Level.INFO, getClass().getName(), debTag,
                        "Got null salt from server getchanges, using tempVault's salt");
                challengeContext.challengeSalt = tempVault.getChallengeSalt();
            }

            // check if everything is ok still?
            if (null == challengeContext.challengeBytes) {
                LoggingController.log(Level.INFO, getClass().getName(), debTag, " Got null IV from tempVault too, throwing exception");
                throw new VaultException("/32/challengeIV not found");
            }
            if (null == challengeContext.challengeSalt) {
                LoggingController.log(Level.INFO, getClass().getName(), debTag, " Got null salt from tempVault too, throwing exception");
                throw new VaultException("/32/challengeSalt not found");
            }
            String.format("  initVector.length=%d salt.length=%d", challengeContext.challengeBytes.length,
                    challengeContext.challengeSalt.length);

            // The private key is taken as raw bytes, with no CRC unwrapping. The break means every
            // bag after "/32/Challenge" is ignored.
            if (path.equalsIgnoreCase("/32/Challenge")) {

                for (final DataStore.Property prop : bag.getPropertiesList()) {
                    if (prop.getName().equalsIgnoreCase("privateKey")) {
                        challengeContext.challengePrivateKey = prop.getDataBinary().toByteArray();
                        tempVault.setChallengePrivateKey(new SecureBinary(prop.getDataBinary().toByteArray()));
                        LoggingController.log(Level.INFO, getClass().getName(), debTag, " Got privateKey");
                        String.format("    Got privateKey. size: %d", challengeContext.challengePrivateKey.length);
                    }
                }
                break;
            }
        }
    }

    public final void stopSyncThread2() {
        if (this.running) {
            LoggingController.log(Level.INFO, getClass().getName(), "stopSyncThread", "stopSyncThread(): SyncThread "
                    + "will stop soon.");
            // running is cleared before the notify, so a thread woken on keyLock sees false and
            // can exit. notify wakes only one waiter. shutdown stops new tasks but does not
            // interrupt tasks already running.
            this.running = false;
            this.executor.shutdown();
            synchronized (this.keyLock) {
                this.keyLock.notify();
            }
        }
    }

    @Override
    public boolean validateVaultPassword(SecureString password) throws VaultException, InvalidVaultPasswordException {
        try {
            // Only a match stores the password. A mismatch returns false and leaves vaultPassword
            // unchanged. Any crypto failure during decryption is thrown as VaultException instead
            // of returning false.
            if (vault.decryptEncryptionKey(password).equals(vaultKey)) {
                vaultPassword = password;
                return true;
            } else {
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            throw new VaultException("UnsupportedEncodingException: " + e.getMessage(), e);
        } catch (InvalidKeyException e) {
            throw new VaultException("InvalidKeyException: " + e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            throw new VaultException("NoSuchAlgorithmException: " + e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {
            throw new VaultException("IllegalBlockSizeException: " + e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            throw new VaultException("NoSuchPaddingException: " + e.getMessage(), e);
        } catch (BadPaddingException e) {
            throw new VaultException("BadPaddingException: " + e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new VaultException("InvalidAlgorithmParameterException: " + e.getMessage(), e);
        } catch (NoSuchProviderException e) {
            throw new VaultException("NoSuchProviderException: " + e.getMessage(), e);
        }

    }

    public final void readChallengeFromNodes(Vault tempVault, final OxygenResponse<DataStoreV2.NodeList> resp, String debTag,
                                        ChallengeContext challengeContext) throws VaultException {
        String path;
        for (final DataStoreV2.Node node : resp.getBody().getNodesList()) {
            path = node.getPath();
            LoggingController.log(Level.INFO, getClass().getName(), debTag, String.format("  path=%s", path));
            String.format("  path=%s", path);
            if (path.equalsIgnoreCase("/32")) {

                for (final DataStoreV2.Value value : node.getValuesList()) {

                    if (value.getName().equalsIgnoreCase("challengeIV")) {
                        //get initVector
                        challengeContext.challengeBytes = Vault
                                .extractValueFromCRCSignature(value.getDataBinary().toByteArray());
                        String.format("decryptChallenge - Got initVector from server getchanges. size: %d",
                                challengeContext.challengeBytes.length);
                        tempVault.setChallengeIV(challengeContext.challengeBytes);
                    } else if (value.getName().equalsIgnoreCase("challengeSalt")) {
                        // get salt
                        challengeContext.challengeSalt = Vault
                                .extractValueFromCRCSignature(value.getDataBinary().toByteArray());
                        new StringBuilder().append("After extractValueFromCRCSignature").append(challengeContext.challengeSalt);
                        String.format("decryptChallenge - Got salt from server getchanges /32. size: %d",
                                challengeContext.challengeSalt.length);
                        tempVault.setChallengeSalt(challengeContext.challengeSalt);
                    } else if (value.getName().equalsIgnoreCase("Version")) {
                        tempVault.setProfileVersion(value.getDataUint32());
                        String.format("    Version: %d", tempVault.getProfileVersion());
                    } else if (value.getName().equalsIgnoreCase("{8CFB92F1-A13C-41b6-95D3-8C08390160C9}")) {
                        tempVault.setPasswordHint(value.getDataString());
                        String.format("    Password hint: %s", tempVault.getPasswordHint());
                    }
                }

            }
        }
        // In this variant the fallbacks and checks run once, after every node has been read, so
        // node order does not matter here.
        if (null == challengeContext.challengeBytes) {
            LoggingController.log(Level.INFO, getClass().getName(), debTag,
                    "Got null initVector from server getchanges, using tempVault's IV");
            challengeContext.challengeBytes = tempVault.getChallengeIV();
        }
        if (null == challengeContext.challengeSalt) {
            LoggingController.log(Level.INFO, getClass().getName(), debTag,
                    "Got null salt from server getchanges, using tempVault's salt");
            new StringBuilder().append("Salt : ").append(tempVault.getChallengeSalt());
            challengeContext.challengeSalt = tempVault.getChallengeSalt();
        }

        // check if everything is ok still?
        if (null == challengeContext.challengeBytes) {
            LoggingController.log(Level.INFO, getClass().getName(), debTag, " Got null IV from tempVault too, throwing exception");
            throw new VaultException("/32/challengeIV not found");
        }
        if (null == challengeContext.challengeSalt) {
            new StringBuilder().append("Salt : ").append(challengeContext.challengeSalt);
            LoggingController.log(Level.INFO, getClass().getName(), debTag, " Got null salt from tempVault too, throwing exception");
            throw new VaultException("/32/challengeSalt not found");
        }
        String.format("  initVector.length=%d salt.length=%d", challengeContext.challengeBytes.length,
                challengeContext.challengeSalt.length);

        // If the list holds several challenges, the last one's private key is the one kept.
        if ((null != resp.getChallengeList()) && (null != resp.getChallengeList().getChallengesList())) {
            for (final DataStoreV2.Challenge challenge : resp.getChallengeList().getChallengesList()) {
                challengeContext.challengePrivateKey = challenge.getPrivateKey().toByteArray();
                tempVault.setChallengePrivateKey(new SecureBinary(challenge.getPrivateKey().toByteArray()));
            }
        }
    }

    /**
     * All fields start null and are filled by the two readers above. challengeResponses is not set
     * by either of them.
     */
    public class ChallengeContext {
        public DataStore.ChallengeResponseList challengeResponses = null;
        public byte[] challengeSalt = null;
        public byte[] challengeBytes = null;
        public byte[] challengePrivateKey = null;
    }
}
