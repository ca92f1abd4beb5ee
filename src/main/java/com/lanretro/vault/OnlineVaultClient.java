package com.lanretro.vault;

import android.content.BroadcastReceiver;
import android.content.Context;
import app.security.SecureObjectInputStream;
import com.lanretro.idsc.IdscClient;
import com.lanretro.idsc.IdscPreference;
import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.idsc.data.type.SecureString;
import com.lanretro.idsc.exception.AccountNotExistException;
import com.lanretro.idsc.exception.AuthExpireException;
import com.lanretro.idsc.exception.NAGUIDMismatchException;
import com.lanretro.idsc.exception.PINInCorrectAttemptsExceededException;
import com.lanretro.idsc.exception.PINInCorrectException;
import com.lanretro.idsc.exception.RatingThresholdException;
import com.lanretro.idsc.exception.ServerSideException;
import com.lanretro.nks.NksClient;
import com.lanretro.oxygen.datastore.messages.DataStore;
import com.lanretro.oxygen.datastore.v2.messages.DataStoreV2;
import com.lanretro.pin.PINData;
import com.lanretro.spoc.SpocClient;
import com.lanretro.symoxygen.DatastoreClient;
import com.lanretro.symoxygen.OxygenResponse;
import com.lanretro.symoxygen.Session;
import com.lanretro.vault.data.Vault;
import com.lanretro.vault.exception.InvalidVaultPasswordException;
import com.lanretro.vault.exception.VaultException;
import com.lanretro.vault.exception.VaultNotFoundException;
import com.lanretro.vault.exception.VaultVersionImcompatibleException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import tc.LoggingController;
import oxygen.client.OxygenClient;
import xc.BroadcastSender;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OnlineVaultClient extends VaultClient implements SpocClient.MessageCallback, Runnable {

    /** Challenge data read from the server nodes. */
    public class ChallengeContext {
        public DataStore.ChallengeResponseList challengeResponses = null;
        public byte[] challengeSalt = null;
        public byte[] challengeBytes = null;
        public byte[] challengePrivateKey = null;
    }

    public enum Key {
        VAULT_KEY, CHALLENGE_KEY;

        public static Key[] allKeys() {
            return new Key[] { VAULT_KEY, CHALLENGE_KEY };
        }
    }

    public static final String BACKUP = "backup.pref";
    public static int attemptCount;

    public OxygenClient apiClient;
    public SpocClient spocClient;
    public DatastoreClient datastoreClient;
    public Session session;
    public BroadcastReceiver broadcastReceiver;
    public Thread syncThread;
    public boolean running = false;
    public boolean vaultOpen = false;
    public final Object syncLock = new Object();
    public final Object vaultLock = new Object();
    public final Object cacheLock = new Object();
    public final int maxRetries;
    public final int initialRetryCount;
    public final int aesKeySize;
    public final int maxChallengeCount;
    public final int timeoutMillis;
    public final int maxRetryDelay;
    public final String challengeKeyName;
    public final String encryptionKeyFailedMessage;
    public final String accountNotSetMessage;
    public final String initVaultExceptionPrefix;
    public final String registrationTokenPrefix;
    public final String utf8;
    public final String loginExpiredMessage;
    public final String authExpiredOnCreateMessage;
    public Boolean keyCached;
    public ExecutorService executor;

    public OnlineVaultClient(Context context, IdscClient idscClient)
    {
        super(context, idscClient);
        maxRetries = 2;
        initialRetryCount = 1;
        aesKeySize = Integer.parseInt("32");
        maxChallengeCount = 2;
        timeoutMillis = 5000;
        maxRetryDelay = 10;
        challengeKeyName = "challengeKey";
        encryptionKeyFailedMessage = "Get user encryption key failed";
        accountNotSetMessage = "Norton account is not set.";
        initVaultExceptionPrefix = "init vault exception: ";
        registrationTokenPrefix = "RegistrationToken=";
        utf8 = "UTF-8";
        loginExpiredMessage = "Login expired! Require user to re-login";
        authExpiredOnCreateMessage = "While creating Vault, auth expired is detected..";
        keyCached = Boolean.FALSE;
        // A single-thread executor serialises vault updates started by retryUpdateVault.
        executor = Executors.newSingleThreadExecutor();
        // The datastore client and session are created before anything can call updateVault2,
        // which uses both.
        createDatastoreClient();
        createSession();
    }

    /**
     * Static bridge that lets the executor task call updateVault2 on this client.
     */
    public static String runUpdateVault(OnlineVaultClient client, boolean value) throws VaultException, InvalidVaultPasswordException, IOException, VaultNotFoundException, AuthExpireException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException, RatingThresholdException
    {
        return client.updateVault2(value);
    }

    public final byte[] decryptChallenge3(Vault vault, OxygenResponse<DataStoreV2.NodeList> response, SecureString pin) throws VaultException, InvalidVaultPasswordException, InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        ChallengeContext challengeContext = new ChallengeContext();
        readChallengeFromNodes(vault, response, "decryptChallenge", challengeContext);
        // The argument order follows aesDecryptChallenge: the context's challengeBytes act as the
        // IV, and challengePrivateKey is the ciphertext.
        return aesDecryptChallenge(vault, pin, challengeContext.challengeBytes, challengeContext.challengeSalt, challengeContext.challengePrivateKey);
    }

    public final boolean retryUpdateVault(final boolean preserveEtag) throws VaultException, InvalidVaultPasswordException, IOException, VaultNotFoundException, RatingThresholdException, AuthExpireException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException {
        // A shut-down executor rejects new tasks, so a fresh single-thread executor is made before
        // submitting.
        if (executor.isShutdown())
        {
            executor = Executors.newSingleThreadExecutor();
        }
        // attemptCount is static, so the limit is shared by every client in the process. After
        // three failed attempts, sync is disabled and message 3 is broadcast, and no update runs
        // until a success elsewhere resets the count.
        if (attemptCount >= 3)
        {
            new StringBuilder().append("We tried 3 times already...").append(attemptCount);
            disableSpoc2();
            broadcastVaultMessage(3);
            return false;
        }
        new StringBuilder().append("We tried ").append(attemptCount).append(" times already...");
        Future<String> future = executor.submit(new Callable<String>() {

            @Override
            public String call() throws VaultException, InvalidVaultPasswordException, IOException, VaultNotFoundException, AuthExpireException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException, RatingThresholdException {
                return OnlineVaultClient.runUpdateVault(OnlineVaultClient.this, preserveEtag);
            }
        });
        try {
            // Blocks until the update finishes on the executor thread. Only one update runs at a
            // time because the executor has a single thread.
            future.get();
            attemptCount = 0;
            broadcastVaultMessage(4);
            return true;
        }
        catch (InterruptedException e)
        {
            // An interrupted wait counts as a failed attempt but reports no error to the caller.
            attemptCount++;
            return false;
        }
        catch (ExecutionException e)
        {
            attemptCount++;
            // The task's own exception is rethrown with its original type. The first matching
            // check wins, and any other cause ends up as a plain false return.
            Throwable cause = e.getCause();
            if (cause instanceof RatingThresholdException)
                throw (RatingThresholdException)cause;
            else if (cause instanceof VaultException)
                throw (VaultException)cause;
            else if (cause instanceof InvalidVaultPasswordException)
                throw (InvalidVaultPasswordException)cause;
            else if (cause instanceof IOException)
                throw (IOException)cause;
            else if (cause instanceof VaultNotFoundException)
                throw (VaultNotFoundException)cause;
            else if (cause instanceof AuthExpireException)
                throw (AuthExpireException)cause;
            else if (cause instanceof PINInCorrectException)
                throw (PINInCorrectException)cause;
            else if (cause instanceof NAGUIDMismatchException)
                throw (NAGUIDMismatchException)cause;
            else if (cause instanceof AccountNotExistException)
                throw (AccountNotExistException)cause;
            else if (cause instanceof ServerSideException)
                throw (ServerSideException)cause;
            else if (cause instanceof PINInCorrectAttemptsExceededException)
                throw (PINInCorrectAttemptsExceededException)cause;
            return false;
        }
    }

    /**
     * The key is PBKDF2 over the account id, a fixed prefix, the PIN and a fixed suffix, giving 32
     * bytes, so the cipher is AES-256 in CBC mode. With NoPadding the ciphertext must be a whole
     * number of 16-byte blocks: 48 bytes in gives 48 bytes out, with any padding left in the
     * result. The iv must be exactly 16 bytes.
     */
    public final byte[] aesDecryptChallenge(Vault vault, SecureString pin,
                                   byte[] iv, byte[] salt, byte[] challenge)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        SecureString naGuid;
        // Legacy challenges were keyed with a different account identifier. Picking the wrong one
        // derives a different key and yields garbage rather than an error.
        if (vault.isLegacyChallengeFormat()) {
            naGuid = new SecureString(IdscPreference.getNA());
        } else {
            naGuid = new SecureString(IdscPreference.getNaGuid());
        }
        SecureString tmp = new SecureString("lk;jasdf57D,SF89");
        SecureString tmp2 = new SecureString("9834Jfd.dfk");

        // Key material: account id, fixed prefix, password, fixed suffix
        naGuid.append(tmp);
        naGuid.append(pin);
        naGuid.append(tmp2);
        new StringBuilder().append("vault Password Length :").append(pin.length()).append(" AES_KEY_SIZE :").append(32).append(" Salt :").append(salt).append(" PBKDFiterations :").append(vault.getChallengePBKDF2Iteration());
        SecureBinary sb = Vault.PBKDF2(naGuid, 32, salt, vault.getChallengePBKDF2Iteration());
        SecretKeySpec sk = new SecretKeySpec(sb.access(), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, sk, ivSpec);
        return new SecureBinary(cipher.doFinal(challenge)).access();
    }

    public final String updateVault2(boolean preserveEtag) throws VaultException, InvalidVaultPasswordException, IOException, VaultNotFoundException, AuthExpireException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException, RatingThresholdException {
        Level logLevel = Level.INFO;
        String method = "updateVault";
        String className = getClass().getName();
        LoggingController.log(logLevel, className, method, "updateVault()");
        // An update needs some way to decrypt: a password, an already opened vault, or a cached
        // key.
        if (vaultPassword == null && !opened && !keyCached) {
            LoggingController.log(logLevel, className, method, "updateVault failed due to not specific valut password");
            throw new VaultException("updateVault failed due to not specific valut password");
        }
        if (!syncThrottle.isWithinLimit())
        {
            LoggingController.log(logLevel, className, method, "Sync vault reach threshold");
            throw new RatingThresholdException(String.format("Sync vault reach threshold: %d", Long.valueOf(syncThrottle.getLimit())));
        }
        initOxygenClient();
        String versionFilter = null;
        // Server changes are applied to this copy. The live vault is touched only later, under
        // vaultLock, once the challenge has been answered.
        Vault savedVault = new Vault();
        copyContentsTo(savedVault);
        String etag = null;
        long userId;
        synchronized (vaultLock) {
            // The last server version seen is sent as the ETag, so the server returns only newer
            // changes. A null value asks for everything.
            versionFilter = vault == null ? null : vault.getServerVaultVersionV2();
            LoggingController.log(logLevel, className, method, String.format("last sinceVerion that we have: ", new Object[] {
                    versionFilter
            }));
            userId = vault == null ? IdscPreference.getUserId() : vault.getUserId();
        }
        // When preserveEtag is set, the ETag is dropped and the whole vault is read.
        if (preserveEtag) {
            versionFilter = null;
        }
        LoggingController.log(logLevel, className, method, "decryptChallenge - get changes for user");
        String.format("decryptChallenge - get changes for user: %s", new Object[] {
                Long.valueOf(userId)
        });
        setAuthCredential(getAuthCookie());
        session.setETag(versionFilter);
        datastoreClient.initializeSession(session);
        incrementOxygenCall();
        OxygenResponse<DataStoreV2.NodeList> response = datastoreClient.read(String.valueOf(userId), "32");
        if (response != null) {
            int status = response.getCode();
            // Any status other than 200/206 discards the auth cookie, so the next request must
            // supply fresh credentials.
            if (status != 200 && status != 206) {
                session.setAuthCookie(null);
                apiClient.reportError("changes", status);
                // A 401 without a challenge means the credential was refused rather than a
                // challenge issued. The request is retried once with a fresh credential, and a
                // second refusal ends the session.
                if (status == 401 && response.getChallengeList() == null) {
                    setAuthCredential(getAuthCookie());
                    datastoreClient.initializeSession(session);
                    response = datastoreClient.read(String.valueOf(userId), "32");
                    if (response != null) {
                        if (response.getCode() == 401 && response.getChallengeList() == null) {
                            apiClient.reportError("changes/2/nochallenge", status);
                            broadcastVaultMessage(5);
                            throw new AuthExpireException("Oxygen server access session expired. Please re-login.");
                        }
                        if (response.getCode() == 503) {
                            apiClient.reportError("changes/2/ratelimit", status);
                            throw new RatingThresholdException("Oxygen server has been rate-limited. Please try again in an hour.");
                        }
                        if (response.getCode() != 200 && response.getCode() != 206) {
                            apiClient.reportError("changes/2", response.getCode());
                        }
                    }
                } else if (status == 503) {
                    throw new RatingThresholdException("Oxygen server has been rate-limited. Please try again in an hour.");
                }
            }
        }
        // A single empty node at the root path is how the server reports that no vault exists, for
        // example after a reset from another client.
        if(response.getBody().getNodesCount() == 1){
            DataStoreV2.Node node = response.getBody().getNodes(0);
            if(node.getPath().equals("/32") && node.getValuesList().isEmpty()){
                LoggingController.log(logLevel, className, method, "No Vault on the server! Have you reseted your Vault from other IDSafe clent?");
                handleVaultNotFound();
                throw new VaultNotFoundException();
            }
        }
        VaultNodes.applyVaultNodes(savedVault, response.getBody());
        // A vault with no profile version is accepted; only a known, incompatible version stops
        // the update.
        if ((savedVault.getProfileVersion() != null) && (!savedVault.isProfileVersionCompatible())) {
            LoggingController.log(logLevel, className, method, "Vault profile version is not compatable, need update");
            throw new VaultVersionImcompatibleException("Vault profile version is not compatable, need update");
        }
        // A different challenge salt on the server means the vault password was changed on another
        // device, so the local key can no longer open it.
        if (savedVault.getChallengeIV() != null && challengeSaltChanged(savedVault, vault)) {
            LoggingController.log(logLevel, className, method, "Vault password has been changed!");
            handlePasswordChange();
            throw new InvalidVaultPasswordException("Vault password has been changed!");
        }
        boolean useFullSync;
        LoggingController.log(logLevel, className, method, "decryptChallenge - get changes - challenge presented");
        // A 401 that carries a challenge is part of the normal flow. The data is released only
        // after the challenge is answered, and no ETag is kept for it.
        if ((response.getCode() == 401) || (response.getCode() == 200) || (response.getCode() == 206)) {
            etag = response.getCode() == 401 ? null : session.getETag();
            LoggingController.log(logLevel, className, method, "decryptChallenge - get changes success");
            // Matching local and server versions mean there is nothing new. The stored version is
            // returned without touching the vault.
            useFullSync = (!preserveEtag) && (versionFilter != null) && (etag != null) && (versionFilter.equals(etag));
            if (useFullSync) {
                LoggingController.log(logLevel, className, method, "Local Vault is newer than or same with server Vault. Skip update Vault.");
                return versionFilter;
            }
            if ((response.getChallengeList() != null) && (response.getChallengeList().getChallengesCount() != 0)) {
                // A delta read may omit challenge fields. They are filled from the local vault so
                // decryptChallenges has an IV, salt and version to work with.
                if (vault != null) {
                    if ((vault.getChallengeIV() != null) && (savedVault.getChallengeIV() == null)) {
                        savedVault.setChallengeIV(vault.getChallengeIV());
                    }
                    if ((vault.getChallengeSalt() != null) && (savedVault.getChallengeSalt() == null)) {
                        savedVault.setChallengeSalt(vault.getChallengeSalt());
                    }
                    if ((vault.getProfileVersion() != null) && (savedVault.getProfileVersion() == null)) {
                        savedVault.setProfileVersion(vault.getProfileVersion());
                    }
                    if ((vault.getPasswordHint() != null) && (savedVault.getPasswordHint() == null)) {
                        savedVault.setPasswordHint(vault.getPasswordHint());
                    }
                }
                DataStoreV2.ChallengeList newList = decryptChallenges(savedVault, response);
                // The retried read must use the same version filter as the first one, so it
                // returns the same change set.
                if (preserveEtag) {
                    session.setETag(null);
                } else {
                    session.setETag(versionFilter);
                }
                String token = getAuthCookie();
                // Which session field carries the token depends on its kind: datastore tokens go
                // as a cookie, others as an auth token.
                if (token.contains("DatastoreToken")) {
                    session.setAuthCookie(token);
                } else {
                    session.setAuthToken(token);
                }
                session.setChallengeList(newList);
                datastoreClient.initializeSession(session);
                incrementOxygenCall();
                response = datastoreClient.read(String.valueOf(userId), "32");
                LoggingController.log(logLevel, className, method, "decryptChallenge - challenge posted");
            }
            if (response != null) {
                int status = response.getCode();
                if (status != 200 && status != 206) {
                    session.setAuthCookie(null);
                    apiClient.reportError("changes/3", status);
                    if ((status == 401) && (response.getChallengeList() == null)) {
                        throw new AuthExpireException("Oxygen server access session expired. Please re-login.");
                    }
                    if (status == 503) {
                        throw new RatingThresholdException("Oxygen server has been rate-limited. Please try again in an hour.");
                    }
                }
            }
            if ((response.getCode() == 200) || (response.getCode() == 206) || (response.getCode() == 401)) {
                if (response.getCode() != 401) {
                    etag = session.getETag();
                }
                // A challenge still present after the answers were posted means they were
                // rejected, which is taken as a wrong password.
                if ((response.getChallengeList() != null) && (response.getChallengeList().getChallengesCount() > 0)) {
                    throw new InvalidVaultPasswordException("Decrypt challenge failed.");
                }
                VaultNodes.applyChangeList(savedVault, response.getBody());
                // Server changes are merged into the local vault rather than replacing it; local
                // edits go through resolveConflicts. Only when no local vault exists is the copy
                // adopted whole.
                synchronized (vaultLock) {
                    if (vault != null) {
                        LoggingController.log(logLevel, className, method, "resolving any conflicts/duplicates w local vault");
                        vault.resolveConflicts(savedVault);
                        if (savedVault.getChallengePrivateKey() != null) {
                            vault.setChallengePrivateKey(savedVault.getChallengePrivateKey());
                        }
                    } else {
                        vault = savedVault;
                    }
                    vault.setUserId(IdscPreference.getUserId());
                    if (etag != null) {
                        LoggingController.log(logLevel, className, method, "setting server version");
                        vault.setServerVaultVersionV2(etag);
                    }
                }
                // A null filter means this was a full read, which gets its own broadcast.
                if (versionFilter == null) {
                    BroadcastSender.getInstance().sendBroadcast(2, Long.toString(userId), context);
                }
                // If the merged vault cannot be decrypted with the current key, it is dropped
                // instead of being cached.
                if (!testEncryptionKey()) {
                    vault = null;
                    throw new InvalidVaultPasswordException("Cannot decrypt Vault Data!");
                }
                cacheVault2();
                if (vaultOpen) {
                    broadcastVaultMessageFlag(0, preserveEtag);
                }
            }
        }
        String.format("Finish updating vault: latestVersion %s", new Object[] {
                etag
        });
        return etag;
    }

    public final SecureBinary getChallengeKey2(SecureString pin)
            throws InvalidKeyException, RatingThresholdException,
            PINInCorrectException, IOException, AuthExpireException,
            NAGUIDMismatchException, AccountNotExistException,
            ServerSideException, InvalidVaultPasswordException,
            PINInCorrectAttemptsExceededException, VaultException {
        // A device key, when present, is used instead of fetching the challenge key.
        return deviceKey == null ? getKey2(pin, Key.CHALLENGE_KEY) : deviceKey;
    }

    /**
     * Returns null when there is no cache or the cache cannot be read. On success it also sets the
     * challengeSalt field.
     */
    public final byte[] getChallengeSaltFromLocalFile() {
        byte[] salt = null;
        if (hasCache()) {
            ObjectInputStream ois = null;
            try {
                ois = new SecureObjectInputStream(
                        context.openFileInput(getDataFileName()));
                Vault tmpVault = (Vault) ois.readObject();
                salt = challengeSalt = tmpVault.getChallengeSalt();
            } catch (Exception e) {
                // An unreadable cache file yields no salt
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (final IOException e) {
                        String.format(
                                "hasVault(): close persistence file failed: %s",
                                new Object[] { e.getMessage() });
                        LoggingController.log(Level.INFO, getClass().getName(),
                                "getChallengeSaltFromLocalFile",
                                String.format(
                                        "close persistence file exception: %s",
                                        new Object[] { e.getMessage() }));
                    }
                }
            }
        }
        return salt;
    }

    /**
     * Every checked crypto failure is wrapped in a VaultException. The message is prefixed with
     * the original type and the cause is kept.
     */
    public final SecureBinary[] decryptVaultKeyWithPin(SecureString pin, byte[] challengeSalt)
            throws VaultException {
        SecureBinary[] vaultKeys = null;
        try {
            vaultKeys = vault.decryptVaultkeyWithPIN(pin, challengeSalt);
        } catch (NoSuchAlgorithmException ex) {
            throw new VaultException("NoSuchAlgorithmException: " + ex.getMessage(), ex);
        } catch (NoSuchPaddingException ex) {
            throw new VaultException("NoSuchPaddingException: " + ex.getMessage(), ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new VaultException("InvalidAlgorithmParameterException: " + ex.getMessage(), ex);
        } catch (IllegalBlockSizeException ex) {
            throw new VaultException("IllegalBlockSizeException: " + ex.getMessage(), ex);
        } catch (BadPaddingException ex) {
            throw new VaultException("BadPaddingException: " + ex.getMessage(), ex);
        } catch (NoSuchProviderException ex) {
            throw new VaultException("NoSuchProviderException: " + ex.getMessage(), ex);
        } catch (InvalidKeyException ex) {
            throw new VaultException("InvalidKeyException: " + ex.getMessage(), ex);
        } catch (UnsupportedEncodingException ex) {
            throw new VaultException("UnsupportedEncodingException: " + ex.getMessage(), ex);
        }
        return vaultKeys;
    }

    /**
     * An expired auth triggers one retry after the service ticket is refreshed. A second expiry
     * runs the expiry handling and is rethrown. Other exceptions pass through unchanged.
     */
    public final byte[] decryptWithRetry(SecureBinary challengeKey, SecureString pin)
            throws RatingThresholdException, PINInCorrectException,
            IOException, AuthExpireException, NAGUIDMismatchException,
            AccountNotExistException, ServerSideException,
            PINInCorrectAttemptsExceededException, VaultException {
        byte[] plainText;
        try {
            plainText = fetchKeysFromNks(challengeKey, pin);
        } catch (AuthExpireException e) {
            String token = getAccessTokenOrExpire();
            try {
                NksClient.getInstance().setServiceTicket(token);
                plainText = fetchKeysFromNks(challengeKey, pin);
            } catch (AuthExpireException e1) {
                handleAuthExpired();
                throw e1;
            }
        }
        return plainText;
    }

    /**
     * A null challengeSalt fails at the clone. The clone keeps the encryption from changing the
     * caller's array.
     */
    public final SecureBinary encryptVaultKeyWithPin(SecureString pin,
                                              SecureBinary vaultKey, byte[] challengeSalt,
                                              PINData pinData) throws VaultException {
        byte[] tmp = null;
        try {
            tmp = vault.encryptVaultKeyWithPIN(vaultKey, pin,
                    new SecureBinary(challengeSalt.clone()), pinData);
        } catch (NoSuchAlgorithmException ex) {
            throw new VaultException("NoSuchAlgorithmException: " + ex.getMessage(), ex);
        } catch (NoSuchPaddingException ex) {
            throw new VaultException("NoSuchPaddingException: " + ex.getMessage(), ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new VaultException("InvalidAlgorithmParameterException: " + ex.getMessage(), ex);
        } catch (IllegalBlockSizeException ex) {
            throw new VaultException("IllegalBlockSizeException: " + ex.getMessage(), ex);
        } catch (BadPaddingException ex) {
            throw new VaultException("BadPaddingException: " + ex.getMessage(), ex);
        } catch (NoSuchProviderException ex) {
            throw new VaultException("NoSuchProviderException: " + ex.getMessage(), ex);
        } catch (InvalidKeyException ex) {
            throw new VaultException("InvalidKeyException: " + ex.getMessage(), ex);
        } catch (UnsupportedEncodingException ex) {
            throw new VaultException("UnsupportedEncodingException: " + ex.getMessage(), ex);
        }
        return new SecureBinary(tmp);
    }

}
