/*
 * Keeps an in-memory Vault in step with a remote datastore. updateVault reads the "/32" node tree
 * and answers the server's encrypted challenge with a key from the vault password, from the PIN
 * key server (NksClient) or from keystore-saved keys. It then merges the result into vault and
 * writes the per-account cache file. commitObject queues local edits, writes the cache and wakes
 * the sync thread (run), which downloads through forceSync and then uploads through
 * submitPendingChanges. The shared Session carries cookie or token, ETag and challenge data, so
 * each request sets it and calls initializeSession first; startVault starts sync and SPOC after an
 * open method fills vault and keys.
 */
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
import app.logging.LoggingController;
import oxygen.client.OxygenClient;
import xc.BroadcastSender;
import android.text.TextUtils;
import app.security.IdsafeUtils;
import app.security.VaultKeys;
import com.lanretro.idsc.IdscProperties;
import com.lanretro.mobile.idsc.shared.util.Utils;
import com.lanretro.oxygen.rest.accounts.messages.Accounts;
import com.lanretro.symoxygen.Logger;
import com.lanretro.vault.data.IdscObject;
import com.lanretro.vault.data.type.VaultObjectStatus;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import oxygen.client.ApiResult;
import java.io.FileNotFoundException;
import java.io.ObjectOutputStream;
import com.lanretro.vault.data.Address;
import com.lanretro.vault.data.AssociatedUrl;
import com.lanretro.vault.data.Authenticator;
import com.lanretro.vault.data.DeletedUnknownBreach;
import com.lanretro.vault.data.File;
import com.lanretro.vault.data.Identity;
import com.lanretro.vault.data.Login;
import com.lanretro.vault.data.LoginHistory;
import com.lanretro.vault.data.LoginIgnoredBreaches;
import com.lanretro.vault.data.Note;
import com.lanretro.vault.data.PasswordBreaches;
import com.lanretro.vault.data.Wallet;
import java.net.HttpURLConnection;
import javax.net.ssl.SSLException;
import app.security.ByteArrays;
import com.google.protobuf.ByteString;
import com.lanretro.mobile.idsc.shared.config.ConfigurationManager;
import com.lanretro.vault.data.Tags;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import android.content.SharedPreferences;
import app.security.FingerprintAuthenticator;
import com.lanretro.secureenclave.KeyDataException;
import java.io.StreamCorruptedException;
import app.security.Base642;
import com.lanretro.idsc.exception.VaultPwdResetChallengeNotBuiltException;
import com.lanretro.idsc.exception.VaultPwdResetDecryptedChallengeException;
import com.lanretro.idsc.exception.VaultPwdResetNo401Exception;
import com.lanretro.idsc.exception.VaultPwdResetSolveChallengeException;
import com.lanretro.vault.data.BankAccount;
import com.lanretro.vault.data.CreditCard;
import java.net.URLEncoder;
import com.lanretro.spoc.SpocClientFactory;
import com.lanretro.mobile.idsc.shared.util.BiometricUtils;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Vault client that keeps the user's vault in sync with the online data store.
 */
public class OnlineVaultClient extends VaultClient implements SpocClient.MessageCallback, Runnable {

    /** Challenge data read from the server nodes. */
    public class ChallengeContext {
        public DataStore.ChallengeResponseList challengeResponses = null;
        public byte[] challengeSalt = null;
        /**
         * Set from the "challengeIV" value of node "/32", or from the vault's own IV when the
         * server sends none, and passed as the iv argument of aesDecryptChallenge.
         */
        public byte[] challengeBytes = null;
        /**
         * Set from the challenge private key; when several challenges are present the last one
         * read wins. aesDecryptChallenge takes it as the ciphertext to decrypt, so its length must
         * be a whole number of 16-byte blocks.
         */
        public byte[] challengePrivateKey = null;
    }

    /**
     * Selects which element of the two-key array from getKeysUsingPIN is returned by
     * getKeyUsingPIN: CHALLENGE_KEY maps to index 0 and VAULT_KEY to index 1, the order in which
     * decryptVaultKeyWithPin returns them.
     */
    public enum Key {
        VAULT_KEY, CHALLENGE_KEY;

        public static Key[] allKeys() {
            return new Key[] { VAULT_KEY, CHALLENGE_KEY };
        }
    }

    /**
     * Same name as the shared-preferences file that clearVaultCache empties when the account's
     * cache is removed.
     */
    public static final String BACKUP = "backup.pref";
    /**
     * Static, so one count is shared by every instance. It counts failed retryUpdateVault runs; at
     * 3 or more that method stops contacting the server, unregisters SPOC and broadcasts code 3.
     * It goes back to 0 after a successful run, a successful upload, a SPOC registration, and
     * before the server fallback in openVaultFromCacheOrServer.
     */
    public static int attemptCount;

    public OxygenClient apiClient;
    public SpocClient spocClient;
    public DatastoreClient datastoreClient;
    public Session session;
    public BroadcastReceiver broadcastReceiver;
    public Thread syncThread;
    /**
     * Loop condition of the sync thread. startSyncThread sets it before starting the thread, and
     * stopSyncThread clears it and notifies keyLock so a waiting thread wakes, rechecks the flag
     * and exits.
     */
    public boolean running = false;
    /**
     * True from startVault (or the end of openVaultUsingPin) until closeVault or openVault clears
     * it. While false, the item getters return null, commits return false and forceSync and
     * submitPendingChanges do nothing.
     */
    public boolean vaultOpen = false;
    public final Object syncLock = new Object();
    /**
     * Held while updateVault and the getChallengeKey methods read the server version and user id,
     * and while updateVault merges downloaded data into vault, so those two values are read and
     * replaced together.
     */
    public final Object vaultLock = new Object();
    /**
     * Used around creating and registering spocClient in startSpoc and around unregistering and
     * clearing it in disableSpoc, so the two cannot interleave on the field.
     */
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
    /**
     * Set to true by openVaultUsingKeyStore. It lets updateVault run with neither password nor
     * open vault, and makes decryptChallenges take the challenge key straight from deviceKey
     * instead of deriving or fetching it.
     */
    public Boolean keyCached;
    /**
     * Single worker thread that runs updateVault for retryUpdateVault. stopSyncThread shuts it
     * down, and retryUpdateVault builds a new one when it finds it shut down, so syncs can still
     * be run after a stop.
     */
    public ExecutorService executor;
    /**
     * Monitor the sync thread waits on when there is nothing to upload. commitObject and
     * commitObjects notify it after a successful cache write, and stopSyncThread notifies it so
     * the thread can leave the loop.
     */
    public final Object keyLock = new Object();

    public OnlineVaultClient(Context context, IdscClient idscClient)
    {
        super(context, idscClient);
        maxRetries = 2;
        initialRetryCount = 1;
        // aesKeySize is 32; decryptChallenges writes this value into the app id of each answered
        // challenge, and the challenge-key derivations elsewhere use the same 32.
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
        // One worker means queued updateVault calls run one after another in submission order,
        // never two at once.
        executor = Executors.newSingleThreadExecutor();
        // The datastore client and session are created before anything can call updateVault,
        // which uses both.
        createDatastoreClient();
        getSession();
    }

    /**
     * Static bridge that lets the executor task call updateVault on this client.
     */
    public static String runUpdateVault(OnlineVaultClient client, boolean value) throws VaultException, InvalidVaultPasswordException, IOException, VaultNotFoundException, AuthExpireException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException, RatingThresholdException
    {
        // Any checked exception thrown here reaches retryUpdateVault wrapped in an
        // ExecutionException and is unwrapped there to its own type.
        return client.updateVault(value);
    }

    /**
     * Reads IV, salt and challenge private key from the node response into a fresh
     * ChallengeContext, also copying them into vault, then decrypts the private key with the key
     * derived from the account value and pin. Throws VaultException when neither the response nor
     * vault supplies an IV or salt. getChallengeKeyV2 calls it with vaultPassword as pin.
     */
    public final byte[] decryptChallengeFromNodes(Vault vault, OxygenResponse<DataStoreV2.NodeList> response, SecureString pin) throws VaultException, InvalidVaultPasswordException, InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        ChallengeContext challengeContext = new ChallengeContext();
        readChallengeFromNodes(vault, response, "decryptChallenge", challengeContext);
        return aesDecryptChallenge(vault, pin, challengeContext.challengeBytes, challengeContext.challengeSalt, challengeContext.challengePrivateKey);
    }

    /**
     * Runs updateVault on the executor and blocks for its result, so syncs never overlap. Success
     * resets attemptCount, broadcasts code 4 and returns true. A failure counts one attempt and
     * rethrows the cause as its own checked type; an interrupt, or a cause not in the list below
     * such as a RuntimeException, gives false. With preserveEtag true, updateVault does a full
     * read.
     */
    public final boolean retryUpdateVault(final boolean preserveEtag) throws VaultException, InvalidVaultPasswordException, IOException, VaultNotFoundException, RatingThresholdException, AuthExpireException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException {
        // stopSyncThread shuts the executor down; a new single-thread executor is made here so a
        // later sync can still be submitted.
        if (executor.isShutdown())
        {
            executor = Executors.newSingleThreadExecutor();
        }
        // Example: after three failed runs attemptCount is 3, so the fourth call returns false
        // here without contacting the server until a success elsewhere resets the count.
        if (attemptCount >= 3)
        {
            disableSpoc();
            broadcastVaultMessage(3);
            return false;
        }
        Future<String> future = executor.submit(new Callable<String>() {

            @Override
            public String call() throws VaultException, InvalidVaultPasswordException, IOException, VaultNotFoundException, AuthExpireException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException, RatingThresholdException {
                return OnlineVaultClient.runUpdateVault(OnlineVaultClient.this, preserveEtag);
            }
        });
        try {
            // Blocks the calling thread until updateVault finishes; its returned ETag is not used
            // here, only success or failure.
            future.get();
            attemptCount = 0;
            // Only a completed updateVault reaches this point, so code 4 is sent only after a
            // successful run.
            broadcastVaultMessage(4);
            return true;
        }
        catch (InterruptedException e)
        {
            // The count is static, so the increment locks on the class object rather than on this
            // instance.
            synchronized (OnlineVaultClient.class) {
                attemptCount++;
            }
            return false;
        }
        catch (ExecutionException e)
        {
            synchronized (OnlineVaultClient.class) {
                attemptCount++;
            }
            Throwable cause = e.getCause();
            // Each recognised cause is rethrown with its own type, so callers see the same
            // exceptions as a direct updateVault call would raise.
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
            // Reached for causes outside the list, such as unchecked exceptions; the attempt has
            // been counted and the error is dropped.
            return false;
        }
    }

    /**
     * Derives the key the same way aesEncryptChallenge does: account value (NA for legacy-format
     * vaults, else the NA GUID), fixed prefix, pin, fixed suffix, through Vault.PBKDF2 with 32
     * bytes of output, the given salt and the vault's challenge iteration count. It then decrypts
     * challenge with AES/CBC without padding under iv. A wrong pin gives wrong bytes rather than
     * an exception, since no padding is checked.
     */
    public final byte[] aesDecryptChallenge(Vault vault, SecureString pin,
                                   byte[] iv, byte[] salt, byte[] challenge)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        SecureString naGuid;
        // Which account value opens the key material depends on the vault's challenge format;
        // aesEncryptChallenge makes the same choice, so both sides derive the same key for the
        // same vault.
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
        // A 32-byte PBKDF2 output gives a 256-bit AES key.
        SecureBinary sb = Vault.PBKDF2(naGuid, 32, salt, vault.getChallengePBKDF2Iteration());
        SecretKeySpec sk = new SecretKeySpec(sb.access(), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        // Without padding, the challenge length must be a whole number of 16-byte blocks,
        // otherwise doFinal throws IllegalBlockSizeException.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, sk, ivSpec);
        return new SecureBinary(cipher.doFinal(challenge)).access();
    }

    /**
     * Downloads the "/32" node tree for the user, answers the server's challenge, merges the
     * result into vault, caches it and returns the ETag now stored; it returns the old version
     * when nothing changed. preserveEtag true sends no ETag and skips the unchanged shortcut.
     * Throws VaultNotFoundException for an empty root, InvalidVaultPasswordException for a changed
     * salt or rejected answer, AuthExpireException for a repeated 401 without challenge, and
     * RatingThresholdException on 503 or when the throttle refuses.
     */
    public final String updateVault(boolean preserveEtag) throws VaultException, InvalidVaultPasswordException, IOException, VaultNotFoundException, AuthExpireException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException, RatingThresholdException {
        Level logLevel = Level.INFO;
        String method = "updateVault";
        String className = getClass().getName();
        LoggingController.log(logLevel, className, method, "updateVault()");
        // A password, an already opened vault, or keys from the keystore are needed to answer the
        // challenge; with none of them the call fails before any network use.
        if (vaultPassword == null && !opened && !keyCached) {
            LoggingController.log(logLevel, className, method, "updateVault failed due to not specific valut password");
            throw new VaultException("updateVault failed due to not specific valut password");
        }
        // When the throttle refuses, the call fails with the throttle's limit in the message and
        // no request is sent.
        if (!syncThrottle.tryAcquire())
        {
            LoggingController.log(logLevel, className, method, "Sync vault reach threshold");
            throw new RatingThresholdException(String.format("Sync vault reach threshold: %d", Long.valueOf(syncThrottle.getLimit())));
        }
        initOxygenClient();
        String versionFilter = null;
        // savedVault starts with the current vault's item lists and profile version; server data
        // is applied to it, and it reaches vault only after every check below passes.
        Vault savedVault = new Vault();
        copyContentsTo(savedVault);
        String etag = null;
        long userId;
        // The server version and user id are read together under vaultLock so a concurrent merge
        // cannot change one between the two reads.
        synchronized (vaultLock) {
            versionFilter = vault == null ? null : vault.getServerVaultVersionV2();
            LoggingController.log(logLevel, className, method, String.format("last sinceVerion that we have: %s", new Object[] {
                    versionFilter
            }));
            // With no vault loaded yet the user id stored in preferences is used, which lets a
            // first download run.
            userId = vault == null ? IdscPreference.getUserId() : vault.getUserId();
        }
        // With preserveEtag the request carries no ETag, and the unchanged-vault shortcut below
        // cannot apply because versionFilter is null.
        if (preserveEtag) {
            versionFilter = null;
        }
        LoggingController.log(logLevel, className, method, "decryptChallenge - get changes for user");
        // getAuthCookie returns the session's cookie when one is cached, otherwise a bearer header
        // from the access token; setAuthCredential stores it as cookie or token according to its
        // content.
        setAuthCredential(getAuthCookie());
        session.setETag(versionFilter);
        datastoreClient.initializeSession(session);
        incrementOxygenCall();
        // Status handling of this read: 200 and 206 pass, 401 with a challenge list also passes to
        // the challenge step, 401 without one gets one retry with fresh credentials, and 503 fails
        // as rate limited.
        OxygenResponse<DataStoreV2.NodeList> response = datastoreClient.read(String.valueOf(userId), "32");
        if (response != null) {
            int status = response.getCode();
            if (status != 200 && status != 206) {
                // Dropping the cookie makes the next getAuthCookie build a fresh bearer header
                // instead of reusing a refused cookie.
                session.setAuthCookie(null);
                apiClient.reportError("changes", status);
                // A 401 that carries a challenge list is the expected challenge round and is not
                // retried; only a 401 without one means the credentials were refused.
                if (status == 401 && response.getChallengeList() == null) {
                    setAuthCredential(getAuthCookie());
                    datastoreClient.initializeSession(session);
                    response = datastoreClient.read(String.valueOf(userId), "32");
                    if (response != null) {
                        // The credentials were refused twice: listeners get code 5 and the caller
                        // must sign in again.
                        if (response.getCode() == 401 && response.getChallengeList() == null) {
                            apiClient.reportError("changes/2/nochallenge", status);
                            broadcastVaultMessage(5);
                            throw new AuthExpireException("Oxygen server access session expired. Please re-login.");
                        }
                        if (response.getCode() == 503) {
                            apiClient.reportError("changes/2/ratelimit", status);
                            throw new RatingThresholdException("Oxygen server has been rate-limited. Please try again in an hour.");
                        }
                        // Other failure codes are reported but do not stop the method; the body is
                        // still examined below.
                        if (response.getCode() != 200 && response.getCode() != 206) {
                            apiClient.reportError("changes/2", response.getCode());
                        }
                    }
                } else if (status == 503) {
                    throw new RatingThresholdException("Oxygen server has been rate-limited. Please try again in an hour.");
                }
            }
        }
        if (response == null) {
            throw new IOException("updateVault(): response is null");
        }
        // A single "/32" node with no values is treated as no vault on the server; local caches
        // and keys are cleared before the exception is thrown.
        if(response.getBody().getNodesCount() == 1){
            DataStoreV2.Node node = response.getBody().getNodes(0);
            if(node.getPath().equals("/32") && node.getValuesList().isEmpty()){
                LoggingController.log(logLevel, className, method, "No Vault on the server! Have you reseted your Vault from other IDSafe clent?");
                handleVaultNotFound();
                throw new VaultNotFoundException();
            }
        }
        // VaultNodes fills savedVault from the response body; the profile version and challenge
        // checks below read what it set.
        VaultNodes.applyVaultNodes(savedVault, response.getBody());
        if ((savedVault.getProfileVersion() != null) && (!savedVault.isProfileVersionCompatible())) {
            LoggingController.log(logLevel, className, method, "Vault profile version is not compatable, need update");
            throw new VaultVersionImcompatibleException("Vault profile version is not compatable, need update");
        }
        // A server challenge salt that differs from the local vault's means the password was
        // changed elsewhere; PIN, keystore and cache are cleared and the caller must open with the
        // new password. With no local vault, challengeSaltChanged returns false and the check
        // passes.
        if (savedVault.getChallengeIV() != null && challengeSaltChanged(savedVault, vault)) {
            LoggingController.log(logLevel, className, method, "Vault password has been changed!");
            handlePasswordChange();
            throw new InvalidVaultPasswordException("Vault password has been changed!");
        }
        boolean useFullSync;
        LoggingController.log(logLevel, className, method, "decryptChallenge - get changes - challenge presented");
        // Only 200, 206 and 401 continue; any other status skips the rest and the method returns
        // null as etag.
        if ((response.getCode() == 401) || (response.getCode() == 200) || (response.getCode() == 206)) {
            // A 401 is the challenge round, so no ETag from it is kept.
            etag = response.getCode() == 401 ? null : session.getETag();
            LoggingController.log(logLevel, className, method, "decryptChallenge - get changes success");
            // True when the server's ETag equals the local version, meaning nothing changed.
            // Example: local "v7", server "v7", preserveEtag false gives true and "v7" is returned
            // without merging.
            useFullSync = (!preserveEtag) && (versionFilter != null) && (etag != null) && (versionFilter.equals(etag));
            if (useFullSync) {
                LoggingController.log(logLevel, className, method, "Local Vault is newer than or same with server Vault. Skip update Vault.");
                return versionFilter;
            }
            // A challenge in the response must be answered before the data is served; the answer
            // goes back on a second read of the same path.
            if ((response.getChallengeList() != null) && (response.getChallengeList().getChallengesCount() != 0)) {
                // The node data may lack IV, salt, profile version or hint; the local vault's
                // values fill those gaps so decryption and the later checks have them.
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
                // A wrong key does not throw here, because decryption without padding still
                // returns bytes; the server's rejection of the answer is detected further below.
                DataStoreV2.ChallengeList newList = decryptChallenges(savedVault, response);
                // The second read uses the same ETag choice as the first read of this call.
                if (preserveEtag) {
                    session.setETag(null);
                } else {
                    session.setETag(versionFilter);
                }
                String token = getAuthCookie();
                // Same cookie-or-token rule as setAuthCredential.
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
            // Failure codes of the second read are checked as before, but without a retry: 401
            // without challenge ends the session's use, 503 reports rate limiting.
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
            if (response == null) {
                throw new IOException("updateVault(): response is null");
            }
            // A 401 here still carries a challenge list, since one without it threw above; if that
            // list is not empty the answer was rejected.
            if ((response.getCode() == 200) || (response.getCode() == 206) || (response.getCode() == 401)) {
                if (response.getCode() != 401) {
                    etag = session.getETag();
                }
                if ((response.getChallengeList() != null) && (response.getChallengeList().getChallengesCount() > 0)) {
                    throw new InvalidVaultPasswordException("Decrypt challenge failed.");
                }
                // The returned change list is applied to savedVault before it is merged into
                // vault.
                VaultNodes.applyChangeList(savedVault, response.getBody());
                // The merge and the version update run under vaultLock, together with the reads of
                // server version and user id at the top.
                synchronized (vaultLock) {
                    if (vault != null) {
                        LoggingController.log(logLevel, className, method, "resolving any conflicts/duplicates w local vault");
                        vault.resolveConflicts(savedVault);
                        if (savedVault.getChallengePrivateKey() != null) {
                            vault.setChallengePrivateKey(savedVault.getChallengePrivateKey());
                        }
                    } else {
                        // First download: the downloaded vault becomes the in-memory vault.
                        vault = savedVault;
                    }
                    vault.setUserId(IdscPreference.getUserId());
                    // etag stays null after a 401, so the stored server version is replaced only
                    // by an ETag from a 200 or 206 answer.
                    if (etag != null) {
                        LoggingController.log(logLevel, className, method, "setting server version");
                        vault.setServerVaultVersionV2(etag);
                    }
                }
                // No previous version means a first download or a forced full read; broadcast 2
                // then carries the user id.
                if (versionFilter == null) {
                    BroadcastSender.getInstance().sendBroadcast(2, Long.toString(userId), context);
                }
                if (!testEncryptionKey()) {
                    vault = null;
                    throw new InvalidVaultPasswordException("Cannot decrypt Vault Data!");
                }
                // Writing after the merge means a later start can open the synced copy from the
                // cache file.
                cacheVault();
                // Listeners hear of the new data only while the vault is open; the flag passed
                // along is preserveEtag.
                if (vaultOpen) {
                    broadcastVaultMessageFlag(0, preserveEtag);
                }
            }
        }
        return etag;
    }

    /**
     * Returns the cached deviceKey when present; otherwise it asks the key server through
     * getKeyUsingPIN, which also counts wrong PINs.
     */
    public final SecureBinary getChallengeKeyUsingPIN(SecureString pin)
            throws InvalidKeyException, RatingThresholdException,
            PINInCorrectException, IOException, AuthExpireException,
            NAGUIDMismatchException, AccountNotExistException,
            ServerSideException, InvalidVaultPasswordException,
            PINInCorrectAttemptsExceededException, VaultException {
        return deviceKey == null ? getKeyUsingPIN(pin, Key.CHALLENGE_KEY) : deviceKey;
    }

    /**
     * Returns null when there is no cache or the cache cannot be read.
     */
    public final byte[] getChallengeSaltFromLocalFile() {
        // Deserializes the whole cached vault only to take its challenge salt; checkOnlineVault
        // compares that salt with the server's to detect a password change.
        byte[] salt = null;
        if (hasCache()) {
            ObjectInputStream ois = null;
            try {
                ois = new SecureObjectInputStream(
                        context.openFileInput(getDataFileName()));
                Vault tmpVault = (Vault) ois.readObject();
                salt = tmpVault.getChallengeSalt();
            } catch (Exception e) {
                // An unreadable cache file yields no salt
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (final IOException e) {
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
     * Wraps Vault.decryptVaultkeyWithPIN and turns each crypto exception into a VaultException
     * that keeps the cause; vault must be loaded. getKeysUsingPIN expects the returned array to
     * hold the challenge key at index 0 and the vault key at index 1.
     */
    public final SecureBinary[] decryptVaultKeyWithPin(SecureString pin, byte[] encryptedKeyAndChallenge)
            throws VaultException {
        SecureBinary[] vaultKeys = null;
        try {
            vaultKeys = vault.decryptVaultkeyWithPIN(pin, encryptedKeyAndChallenge);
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
     * Fetches the key blob from the key server; on AuthExpireException the current access token is
     * installed as service ticket and one more request is made. A second expiry stops sync and
     * SPOC and broadcasts auth expiry before the exception is rethrown.
     */
    public final byte[] decryptWithRetry(SecureBinary challengeKey, SecureString pin)
            throws RatingThresholdException, PINInCorrectException,
            IOException, AuthExpireException, NAGUIDMismatchException,
            AccountNotExistException, ServerSideException,
            PINInCorrectAttemptsExceededException, VaultException {
        byte[] plainText;
        try {
            plainText = getEncryptionKeyAndChallengeKeyFromNKS(challengeKey, pin);
        } catch (AuthExpireException e) {
            // An empty token has already triggered handleAuthExpired inside
            // getAccessTokenOrExpire; it is still installed and the retry still runs.
            String token = getAccessTokenOrExpire();
            try {
                NksClient.getInstance().setServiceTicket(token);
                plainText = getEncryptionKeyAndChallengeKeyFromNKS(challengeKey, pin);
            } catch (AuthExpireException e1) {
                handleAuthExpired();
                throw e1;
            }
        }
        return plainText;
    }

    /**
     * Wraps Vault.encryptVaultKeyWithPIN; the salt is cloned into a new SecureBinary so the
     * caller's array is not the one passed on. Crypto failures become a VaultException that keeps
     * the cause.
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

   /**
    * Logger that discards every message; createDatastoreClient installs it on the datastore
    * client. The tag is stored but none of the methods read it.
    */
   public final class NoOpLogger implements Logger {
        public String tag;
        public NoOpLogger(String tag){
            if(tag != null) {
                this.tag = tag;
            }
        }

        @Override
        public void v(String msg) {

        }

        @Override
        public void d(String msg) {

        }

        @Override
        public void i(String msg) {

        }

        @Override
        public void e(String msg) {

        }
    }

    /**
     * Asks the key server for the key blob stored under deviceKey and addressed by pinHash. A
     * missing account purges local PIN state; a NA GUID mismatch ends the session; a wrong PIN
     * raises the stored fail count, and the attempt that reaches the maximum purges PIN state and
     * throws PINInCorrectAttemptsExceededException instead.
     */
    public final byte[] getEncryptionKeyAndChallengeKeyFromNKS(SecureBinary pinHash, SecureString deviceKey) throws PINInCorrectException,
            RatingThresholdException, IOException, AuthExpireException, NAGUIDMismatchException,
            AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException {
        try {
            return NksClient.getInstance().get(deviceKey.toString(), pinHash);
        } catch (AccountNotExistException e) {
            StringBuilder builder = new StringBuilder();
            builder.append("getEncryptionKeyAndChallengeKeyFromNKS - AccountNotExistException, NKS returned: ").append(e.getMessage());
            // purgePinState(true) also writes the cache, so the PIN removal survives a restart.
            purgePinState(true);
            throw e;
        } catch (NAGUIDMismatchException e) {
            StringBuilder builder = new StringBuilder();
            builder.append("getEncryptionKeyAndChallengeKeyFromNKS - NAGUIDMismatchException, NKS returned: ").append(e.getMessage());
            handleAuthExpired();
            throw e;
        } catch (PINInCorrectException e) {
            int pinFailCount = IdscPreference.getPinFailCount();
            // Example with a maximum of 5: stored counts 0 to 3 become 1 to 4 and rethrow; at
            // count 4 the fifth wrong PIN purges the PIN and throws the exceeded exception, and
            // purgePinState resets the count to 0.
            if (pinFailCount == IdscPreference.getMaxIncorrectPINLoginAttempts() - 1) {
                StringBuilder builder = new StringBuilder();
                builder.append("getEncryptionKeyAndChallengeKeyFromNKS - Max attempts exceeded with incorrect pin, purge local pin data, NKS returned: ")
                        .append(e.getMessage());
                purgePinState(true);
                throw new PINInCorrectAttemptsExceededException("Max attempts exceeded with incorrect pin, pin data will be purged");
            }
            IdscPreference.setPinFailCount(pinFailCount + 1);
            throw e;
        }
    }

    /**
     * Each call fetches and decrypts both keys again; nothing is cached here. Only the two enum
     * values are handled, so the final null is not reached with a non-null key.
     */
    public final SecureBinary getKeyUsingPIN(SecureString pin, Key key) throws InvalidKeyException, RatingThresholdException,
            PINInCorrectException, IOException, AuthExpireException, NAGUIDMismatchException, AccountNotExistException,
            ServerSideException, InvalidVaultPasswordException, PINInCorrectAttemptsExceededException, VaultException {
        SecureBinary[] keys = getKeysUsingPIN(pin);
        if (key == Key.VAULT_KEY) {
            return keys[1];
        }
        if (key == Key.CHALLENGE_KEY) {
            return keys[0];
        }
        return null;
    }

    /**
     * Derives the lookup key as PBKDF2 of the PIN with the vault's PIN salt (1000 iterations, 32
     * bytes), fetches the key blob from the key server under the device key, and decrypts it with
     * the PIN into [challengeKey, vaultKey]. Success resets the PIN fail count and writes the
     * cache.
     */
    public final SecureBinary[] getKeysUsingPIN(SecureString pin) throws RatingThresholdException, PINInCorrectException,
            IOException, AuthExpireException, NAGUIDMismatchException, AccountNotExistException, ServerSideException,
            PINInCorrectAttemptsExceededException, VaultException {
        SecureString deviceKey = vault.getDeviceKey();
        // No device key in the vault means PIN login was never set up on this device.
        if (deviceKey == null) {
            throw new AccountNotExistException("Device Key not found in local vault, PIN login not set up?");
        }
        SecureBinary pinHash = Vault.PBKDF2(pin, 32, vault.getPinSalt(), 1000);
        byte[] ekc;
        try {
            ekc = getEncryptionKeyAndChallengeKeyFromNKS(pinHash, deviceKey);
            IdscPreference.setPinFailCount(0);
            cacheVault();
        } catch (PINInCorrectException e) {
            // the PIN may match a rotated salt that has not been applied locally yet
            PINData pinData = vault.getPINData();
            if (pinData == null || !pinData.getPossibleServerPinDataMismatch() || pinData.getOldSaltForPossibleServerPinDataMismatch() == null) {
                StringBuilder builder = new StringBuilder();
                builder.append("getKeysUsingPIN - PINInCorrectException, 403:1009 from NKS: ").append(e.getMessage());
                throw e;
            }
            // The old salt gives a different lookup key; if this also fails, the exception
            // propagates and the local salt stays unchanged. On success the old salt and key
            // become current and are cached.
            ekc = getEncryptionKeyAndChallengeKeyFromNKS(Vault.PBKDF2(pin, 32, pinData.getOldSaltForPossibleServerPinDataMismatch(), 1000), deviceKey);
            pinData.setPinSalt(pinData.getOldSaltForPossibleServerPinDataMismatch());
            pinData.setEncryptionKeyForPIN(pinData.getOldEncryptionKeyForPINForPossibleServerPinDataMismatch());
            vault.setPinSalt(pinData.getOldSaltForPossibleServerPinDataMismatch());
            vault.setEncryptionKeyForPIN(pinData.getOldEncryptionKeyForPINForPossibleServerPinDataMismatch());
            cacheVault();
        }
        // A null blob means the key server has no entry for this device key.
        if (ekc == null) {
            throw new AccountNotExistException("PIN data (EKC) not found on NKS server");
        }
        SecureBinary[] keys = decryptVaultKeyWithPin(pin, ekc);
        // Fewer than two keys means the blob did not decrypt into the expected pair, which is
        // reported as a wrong PIN.
        if (keys == null || keys.length < 2) {
            throw new PINInCorrectException("Unable to get Vault Key using the given PIN");
        }
        return keys;
    }

    /**
     * Null when no vault is loaded or the vault holds no device key.
     */
    public final String getDeviceKeyString() {
        if (vault == null) {
            return null;
        }
        SecureString deviceKey = vault.getDeviceKey();
        return deviceKey != null ? deviceKey.toString() : null;
    }

    public final SecureBinary getVaultKeyUsingPIN(SecureString pin) throws InvalidKeyException, RatingThresholdException,
            PINInCorrectException, IOException, AuthExpireException, NAGUIDMismatchException, AccountNotExistException,
            ServerSideException, InvalidVaultPasswordException, PINInCorrectAttemptsExceededException, VaultException {
        return getKeyUsingPIN(pin, Key.VAULT_KEY);
    }

    /**
     * Reads the cache file without decrypting keys or touching any field; any failure, including a
     * missing file, yields null.
     */
    public final Vault hydrateLocalVault() {
        Vault localVault = null;
        ObjectInputStream stream = null;
        try {
            stream = new SecureObjectInputStream(context.openFileInput(getDataFileName()));
            localVault = (Vault) stream.readObject();
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return localVault;
    }

    /**
     * Refreshes apiClient from idscClient. Methods that use apiClient call this first, since
     * closeVault sets apiClient to null.
     */
    public final void initOxygenClient() {
        apiClient = idscClient.getOxygenClient();
    }
    /**
     * Reuses an existing client but always reloads the URL and tenant from IdscProperties, so a
     * later call picks up changed properties.
     */
    public final DatastoreClient createDatastoreClient(){
        if(datastoreClient == null){
            datastoreClient = new DatastoreClient();
        }
        Properties properties = new Properties();
        properties.setProperty("oxygen.ds.url", IdscProperties.getDataStoreV2URL());
        properties.setProperty("oxygen.tenant.id", IdscProperties.getTenantId());
        datastoreClient.setProperties(properties);
        datastoreClient.setLogger(new NoOpLogger("SymOxygen"));
        return datastoreClient;
    }
    /**
     * Reuses the session but gives it a new random origin id on every call, along with the client
     * id and user agent.
     */
    public final Session getSession(){
        if (session == null){
            session = new Session();
        }
        session.setSymcOrigin(IdsafeUtils.randomUuid());
        session.setRequestId(IdsafeUtils.getClientId());
        session.setUserAgent(IdsafeUtils.getUserAgent());
        return session;
    }

    /**
     * returns true if vault has challengeIV, challengeSalt, passwordHint and profileId
     * populated.
     */
    public final boolean isVaultComplete(Vault vault) {
        // Empty strings pass the hint and profile id checks, since only null fails them, while IV
        // and salt must be non-empty arrays.
        if(vault != null) {
            byte[] challengeIV = vault.getChallengeIV();
            byte[] challengeSalt = vault.getChallengeSalt();
            String passwordHint = vault.getPasswordHint();
            String profileId = vault.getProfileId();

            if(challengeIV != null && challengeIV.length > 0 && challengeSalt != null && challengeSalt.length > 0
                    && passwordHint != null && profileId != null) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }


    public final void broadcastAuthExpire() {
        IdsafeUtils.sendBroadcast(context, "com.lanretro.idsafe.authexpire.message");
    }

    public final void broadcastSslError() {
        IdsafeUtils.sendBroadcast(context, "com.lanretro.idsafe.sslexception.message");
    }

    /**
     * vault_message codes sent in this class: 0 after a sync while open, 1 with the ids of a
     * rejected upload, 2 on several PIN and key-server error paths, 3 when retries are used up, 4
     * after a successful retry, 5 when credentials were refused twice, 7 when a vault is loaded
     * from cache for a key.
     */
    public final void broadcastVaultMessage(int message) {
        IdsafeUtils.sendBroadcastWithInt(context, "vault_message", message);
    }

    public final void broadcastVaultMessageList(int message, ArrayList<String> messageList) {
        IdsafeUtils.sendBroadcastWithList(context, "vault_message", message, messageList);
    }

    public final void broadcastVaultMessageFlag(int message, boolean value) {
        IdsafeUtils.sendBroadcastWithBoolean(context, "vault_message", message, value);
    }

    public final void broadcastVaultReset() {
        IdsafeUtils.sendBroadcast(context, "com.lanretro.idsafe.vault.reset.message");
    }

    public final void broadcastPasswordChange() {
        IdsafeUtils.sendBroadcast(context, "com.lanretro.idsafe.vault.passwordchange.message");
    }

    /**
     * Both sync channels stop before listeners are told, so no further request is started with the
     * expired credentials.
     */
    public final void handleAuthExpired() {
        disableSpoc();
        stopSyncThread();
        broadcastAuthExpire();
    }

    public final void notifySslError() {
        broadcastSslError();
    }

    /**
     * With "all", deletes every .dat file in the app files directory; otherwise deletes file +
     * ".dat", and a missing file is only logged. In both cases the hint is emptied and the
     * password, vault key and backup key are disposed and dropped, so the next getKey must decrypt
     * again.
     */
    @Override
    public void clearCache(String file) {
        if (file.equalsIgnoreCase("all")) {
            String[] files = context.getFilesDir().list();
            for (String f : files) {
                if (f.endsWith(".dat")) {
                    context.deleteFile(f);
                    StringBuilder builder = new StringBuilder();
                    builder.append(f).append(" Removed!");
                    LoggingController.log(Level.INFO, this.getClass().getName(), "clearCache", "local cache removed.");
                }
            }

            LoggingController.log(Level.INFO, this.getClass().getName(), "clearCache", "Finished removing all Vault cache files.");

        } else if (! context.deleteFile(file + ".dat")) {
            StringBuilder builder = new StringBuilder();
            builder.append("Remove catch for").append(file).append(" failed: not exist?");
            LoggingController.log(Level.INFO, this.getClass().getName(), "clearCache", "Remove cache failed: not exist?");
        }

        passwordHint = "";
        if (vaultPassword != null) {
            vaultPassword.dispose();
            vaultPassword = null;
        }
        if (vaultKey != null) {
            vaultKey.dispose();
            vaultKey = null;
        }
        if (this.backupKey != null) {
            this.backupKey.dispose();
            this.backupKey = null;
        }
    }


    /**
     * Stops sync and SPOC, unregisters the receiver and releases the keys, the hint and the in-memory vault.
     */
    @Override
    public void closeVault() {
        // Cleared first so concurrent getters and commits see a closed vault while the teardown
        // below runs.
        vaultOpen = false;
        LoggingController.log(Level.INFO, this.getClass().getName(), "closeVault", "Closing vault, stoping sync,spoc threads, disposing objects: keys, pwds, hint and vault");

        // The receiver is unregistered once and the field cleared, so a second closeVault does not
        // unregister it again.
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        stopSyncThread();

        disableSpoc();
        if (vaultPassword != null) {
            vaultPassword.dispose();
            vaultPassword = null;
        }
        if (vaultKey != null) {
            vaultKey.dispose();
            vaultKey = null;
        }
        if (this.backupKey != null) {
            this.backupKey.dispose();
            this.backupKey = null;
        }
        if (this.deviceKey != null) {
            this.deviceKey.dispose();
            this.deviceKey = null;
        }
        if (this.pin != null) {
            this.pin.dispose();
            this.pin = null;
        }
        // apiClient and spocClient are dropped; later operations must call initOxygenClient or
        // startSpoc again before using them.
        vault = null;
        apiClient = null;
        spocClient = null;
        passwordHint = "";
        // The key server's token is cleared, so the next PIN operation must install a new service
        // ticket.
        NksClient.getInstance().clearToken();

    }

    /**
     * Sync and SPOC start only when a network is connected, but the PIN session is refreshed
     * either way. On Marshmallow and above, an empty stored challenge key triggers updateVault.
     * Its exceptions are caught here, so this method throws none of them.
     */
    public final void startVault() {
        // Set before starting the sync thread and SPOC, because both return at once while
        // vaultOpen is false.
        vaultOpen = true;
        if (IdsafeUtils.isInternetConnected(this.context)) {
            startSyncThread();

            startSpoc();
        }
        refreshPinSession();
        try {
            // An empty stored challenge key means the keystore was not filled; a full updateVault
            // runs testEncryptionKey, which calls saveKeys to store the keys.
            if (Utils.isMarshMallowAndAbove() && Utils.getPreference("challengeKey", VaultKeys.getDataPrefName()).length() < 1) {
            updateVault(true);
            }
        } catch (VaultException X) {
        } catch (InvalidVaultPasswordException X) {
        }   catch (IOException x) {
        }   catch (VaultNotFoundException x) {
        } catch (AuthExpireException x) {
        } catch (NAGUIDMismatchException x) {
        } catch (PINInCorrectException x) {
        } catch (AccountNotExistException x) {
        } catch (ServerSideException x) {
        } catch (PINInCorrectAttemptsExceededException x) {
        } catch (RatingThresholdException x) {
        }
    }

    /**
     * Returns the stored access token even when empty; in that case the session has already been
     * ended and listeners told. AuthExpireException is not thrown by this method itself.
     */
    public final String getAccessTokenOrExpire() throws RatingThresholdException, IOException, AuthExpireException{
        String accessToken = IdscPreference.getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            handleAuthExpired();
        }
        return accessToken;
    }

    /**
     * Builds "Bearer <token>" from the stored access token. An empty token stops sync and SPOC,
     * broadcasts auth expiry and throws AuthExpireException.
     */
    public final String getAuthHeader() throws AuthExpireException, IOException, RatingThresholdException{
        String accessToken = "";
        try {
            accessToken = IdscPreference.getAccessToken();
            if (TextUtils.isEmpty(accessToken)) {
                    LoggingController.log(Level.INFO, this.getClass().getName(), "getAuthHeader", "Cannot get a valid Access Token beacuse Refresh token expried. Need re-login.");
                throw new AuthExpireException("Cannot get a valid Access Token. Refresh Token expired!");
            }
        } catch (AuthExpireException e) {
            handleAuthExpired();
            throw new AuthExpireException("Cannot get a valid Access Token. Refresh Token expired!");
        }

        return "Bearer" + " " + accessToken;
    }
    /**
     * Creates a vault through the account API: gets the entity id for the NA, initialises a Vault
     * with password and hint, registers a random 32-byte challenge key along with its
     * password-encrypted form, then writes the root nodes and, best effort, the profile nodes. It
     * records the user id and hint but does not make the new vault this.vault. An IOException
     * showing a missing auth challenge becomes AuthExpireException.
     */
    @Override
    public void createVault(SecureString password, String hint) throws IOException, VaultException, RatingThresholdException,
            AuthExpireException {
        initOxygenClient();
        String norton = IdscPreference.getNA();
        if(norton.length() == 0){
            LoggingController.log(Level.INFO, this.getClass().getName(), "createVault", "Norton account is not set.");
            throw new IllegalStateException("Norton account is not set.");
        }
        try {
            ApiResult<Accounts.EncryptionKey> encryptionKeyResult = apiClient.getEncryptionKey(norton);

            if (encryptionKeyResult == null || !encryptionKeyResult.getSuccess()) {
                LoggingController.log(Level.INFO, this.getClass().getName(), "createVault", "Get user encryption key failed");
                throw new VaultException("Get user encryption key failed: " + norton);
            }
            final long userId = encryptionKeyResult.getPayload().getEntityId();

            final Vault vault = new Vault();
            // An init failure is only logged; aesEncryptChallenge below then throws
            // IllegalStateException if the IV or salt was not set.
            try {
                vault.init(password, hint);
            } catch (Exception exp) {
                StringBuilder builder = new StringBuilder();
                builder.append("init vault exception: ").append(exp.getMessage());
                LoggingController.log(Level.INFO, this.getClass().getName(), "createVault", "init vault exception: " + exp.getMessage());
            }

            final byte[] passwordIv = new byte[]{0};
            final byte[] passwordSalt = new byte[]{0};
            // 32 bytes is a whole number of AES blocks, which the unpadded cipher in
            // aesEncryptChallenge needs.
            final byte[] challengeKey = new byte[32];
            final SecureRandom random = new SecureRandom();
            random.nextBytes(challengeKey);

            final byte[] encryptedChallengeKey = aesEncryptChallenge(vault, challengeKey, new SecureString(password));
            ApiResult<Object> resetChallenge = apiClient.resetChallengeInDataStore(userId,
                    VaultNodes.createSecureDataRequest(true, challengeKey, encryptedChallengeKey, passwordIv, passwordSalt));
            if (resetChallenge == null || !resetChallenge.getSuccess()) {
                LoggingController.log(Level.INFO, this.getClass().getName(), "createVault", "reset challenge request failed.");
                throw new VaultException("createVault(): reset challenge request failed.");
            }
            // creating the root node
            ApiResult<DataStore.PutPBagMultiResponse> createRootResult = apiClient.putNodes(userId, VaultNodes.createPropertyNodeList(vault));
            if (createRootResult == null || !createRootResult.getSuccess()) {
                LoggingController.log(Level.INFO, this.getClass().getName(), "createVault", "create root bag failed");
                throw new VaultException("createVault(): create root bag failed");
            }
            // a failing profile bag does not fail the vault creation
            try {
                ApiResult<DataStore.PutPBagMultiResponse> createProfileResult = apiClient.putNodes(userId, VaultNodes.createProfileNodeList(vault, password));
                if (createProfileResult == null || !createProfileResult.getSuccess()) {
                    LoggingController.log(Level.INFO, this.getClass().getName(), "createVault", "create profile bag failed. Just skip it.");
                    // Don't care if failed or not.
                }
            } catch (Exception e) {
                LoggingController.log(Level.INFO, this.getClass().getName(), "createVault", String.format("create profile bag exception: %s. Just skip it.", e.getMessage()));
            }


            IdscPreference.setUserId(userId);

            this.passwordHint = hint;

        } catch (IOException e) {
            if (IdsafeUtils.isAuthChallengeMissing(e)) {
                LoggingController.log(Level.INFO, this.getClass().getName(), "createVault", "Login expired! Require user to re-login.");
                handleAuthExpired();
                throw new AuthExpireException("While creating Vault, auth expired is detected.");
            }
            throw  e;
        }
    }


    /**
     * Chooses CHANGE when a PIN exists, else CREATE. ensureChallengeKey loads deviceKey, which
     * postEkc needs together with vaultKey to build the PIN entry. The PIN is kept in this.pin
     * only after the key server accepted it.
     */
    @Override
    public int createPin(SecureString password) throws RatingThresholdException, IOException, AuthExpireException,
            NAGUIDMismatchException, PINInCorrectException, AccountNotExistException, ServerSideException, InvalidKeyException, VaultException {
        PIN_CRUD_TYPE action = vault.hasPIN() ? PIN_CRUD_TYPE.CHANGE : PIN_CRUD_TYPE.CREATE;
        ensureChallengeKey();
       // postEkc encrypts this.vaultKey, so the vault must have been opened with its key already
       // decrypted.
       int result = postEkc(password, action);
        this.pin = password;
        return result;
    }



    @Override
    public boolean addObject(IdscObject object) {
        // The status is set before commitObject queues the object for upload and writes the cache.
        object.setStatus(VaultObjectStatus.CREATE);
        LoggingController.log(Level.INFO, this.getClass().getName(), "addObject", "adding new vault/login object");
        return commitObject(object);
    }

    @Override
    public boolean addMultipleObject(List<IdscObject> list) {
        // Every object is marked before any is queued, so commitObjects adds them, or rolls them
        // back, as one batch.
        for (IdscObject obj : list) {
            obj.setStatus(VaultObjectStatus.CREATE);
        }
        LoggingController.log(Level.INFO, this.getClass().getName(), "addObject", "adding new vault/login object");
        return commitObjects(list);
    }

    /**
     * Adds to pendingChanges the objects of localVault that the vault does not hold yet, and
     * re-encrypted copies of those whose last update is older than the vault's copy.
     */
    public void addPendingChanges(List<IdscObject> pendingChanges, List<? extends IdscObject> localVault) {
        // Ids of the items already in the vault across the listed types; on equal ids the later
        // list's item is kept, as mergeById does.
        final Map<String, IdscObject> objectsAlreadyInVault = mergeById(
                vault.getLogins(),
                vault.getAddresses(),
                vault.getIdentities(),
                vault.getNotes(),
                vault.getWallets(),
                vault.getAssociatedUrl(),
                vault.getAuthenticator(),
                vault.getFile(),
                vault.getPasswordBreaches(),
                vault.getLoginHistory(),
                vault.getLoginIgnoredBreaches(),
                vault.getDeletedUnknownBreach()
                , vault.getTags());

        for (IdscObject object : localVault) {
            // An item unknown to the vault is queued as it is, without re-encryption.
            if (!objectsAlreadyInVault.containsKey(object.getId())) {
                // new object
            	pendingChanges.add(object);
            } else {
                // tolerance in seconds when comparing update times
                long keepTime = 2L;
                // Example: backup item updated at 100, vault copy at 103; 100 + 2 < 103, so a
                // re-encrypted copy is queued. With the vault copy at 102, 102 is not greater than
                // 102 and nothing is queued.
                if (object.getLastUpdate() + keepTime < objectsAlreadyInVault.get(object.getId()).getLastUpdate()) {
                    try {
                        SecureBinary key = idscClient.getKey();
                        IdscObject idscObject = object.reEncryptedCopy(key, idscClient.getObfuscationKey(key));
                        if (idscObject != null) {
                            idscObject.setStatus(VaultObjectStatus.CREATE);
                            pendingChanges.add(idscObject);
                        }
                    } catch (Exception e) {
                        // Don't care
                    }
                }
            }
        }
    }

    /**
     * Marks each object CREATE and commits it on its own, so each one rewrites the cache; a failed
     * commit is ignored.
     */
    public final void createObjects(List<? extends IdscObject> list) {
        for (IdscObject object : list) {
            commitObjectWithStatus(object, VaultObjectStatus.CREATE);
        }
    }

    public final void commitObjectWithStatus(IdscObject object, VaultObjectStatus status) {
        object.setStatus(status);
        commitObject(object);
    }

    /**
     * Same key setup as createVault, but the challenge goes to the challenge URL and the value
     * nodes are written through the datastore client under a registration-token cookie. A missing
     * NA throws IllegalStateException; 401 gives AuthExpireException, 503
     * RatingThresholdException, any other non-200 or null answer VaultException. Only a 200
     * records the user id and hint.
     */
    @Override
    public void createVaultV2(SecureString vaultPassword, String passwordHint) throws IOException, VaultException, RatingThresholdException, AuthExpireException
    {
        initOxygenClient();

        String na = IdscPreference.getNA();
        if (na.length() == 0) {
            // The Norton account has to be set before a vault can be created.
            LoggingController.log(Level.INFO, getClass().getName(), "createVault", "Norton account is not set.");
            throw new IllegalStateException("Norton account is not set.");
        }

        try {
            // Retrieve the EntityId for the user from the encryption key.
            ApiResult<Accounts.EncryptionKey> apiResult = apiClient.getEncryptionKey(String.valueOf(IdscPreference.getUserId()));
            if (apiResult == null || !apiResult.getSuccess()) {
                LoggingController.log(Level.INFO, getClass().getName(), "createVault", "Get user encryption key failed");
                throw new VaultException("Get user encryption key failed: " + na);
            }

            long entityId = apiResult.getPayload().getEntityId();

            Vault vault = new Vault();

            // Initialize vault and setup the vault password.
            try {
                vault.init(vaultPassword, passwordHint);
            }
            catch (Exception e) {
                LoggingController.log(Level.INFO, getClass().getName(), "createVault", "init vault exception: " + e.getMessage());
            }

            // No PIN is set at this moment, so we set passcodeKey to 0.
            byte[] passcodeKey = {0};
            byte[] passcodeKeySalt = {0};

            // Generate a random secret key and encrypt it for the challenge.
            SecureRandom random = new SecureRandom();
            // Same 32-byte size as in createVault, so the unpadded encryption gets two whole
            // blocks.
            byte[] secreteKey = new byte[32];
            random.nextBytes(secreteKey);

            byte[] encryptedSecreteKey = aesEncryptChallenge(vault, secreteKey, new SecureString(vaultPassword));

            // Resets the "challenge" to associate the passcode and the 'secret key'.
            incrementOxygenCall();
            ApiResult<Object> response = apiClient.resetChallengeAtChallengeUrl(entityId, VaultNodes.createChallengeData(true, secreteKey, encryptedSecreteKey, passcodeKey, passcodeKeySalt));
            if (response == null || !response.getSuccess()) {
                LoggingController.log(Level.INFO, getClass().getName(), "createVault", "reset challenge request failed.");
                throw new VaultException("createVault(): reset challenge request failed.");
            }

            // Use the reset challenge token as the auth cookie for the datastore write.
            session.setAuthCookie("RegistrationToken=" + apiClient.getToken());

            datastoreClient.initializeSession(session);

            incrementOxygenCall();
            OxygenResponse<DataStoreV2.NodeList> writeResponse = datastoreClient.write(String.valueOf(entityId), VaultNodes.createValueNodeList(vault));
            if (writeResponse == null) {
                LoggingController.log(Level.INFO, getClass().getName(), "createVault", "create root bag failed");
                throw new VaultException("createVault(): create root bag failed");
            }
            if (writeResponse.getCode() != 200) {
                // Dropping the cookie removes the registration token, so later calls build a fresh
                // bearer header.
                session.setAuthCookie(null);

                int errorCode = writeResponse.getCode();
                apiClient.reportError("createVault", errorCode);

                if (errorCode == 401) {
                    // unauthorised
                    // authcookie might expire
                    // need to re-login
                    throw new AuthExpireException("Oxygen server access session expired. Please re-login.");
                }

                if (errorCode == 503) {
                    // Rate limit reached
                    throw new RatingThresholdException("Oxygen server has been rate-limited. Please try again in an hour.");
                }

                LoggingController.log(Level.INFO, getClass().getName(), "createVault", "create root bag failed");

                throw new VaultException("createVault(): create root bag failed");
            }

            IdscPreference.setUserId(entityId);
            this.passwordHint = passwordHint;
        }
        catch (IOException e) {
            if (IdsafeUtils.isAuthChallengeMissing(e)) {
                LoggingController.log(Level.INFO, getClass().getName(), "createVault", "Login expired! Require user to re-login.");

                handleAuthExpired();

                throw new AuthExpireException("While creating Vault, auth expired is detected.");
            }
            else {
                throw e;
            }
        }
    }

    /**
     * Makes deviceKey available: returns at once if it is set; otherwise fetches the challenge
     * private key from the server when the vault lacks it, then decrypts it with vaultPassword and
     * the vault's challenge IV and salt. The session's cookie and ETag are saved and restored
     * around the read. vault must be loaded.
     */
    public final void ensureChallengeKey() throws RatingThresholdException, IOException, AuthExpireException, UnsupportedEncodingException, InvalidKeyException, VaultException
    {
        if (vault != null) {
            vault.getServerVaultVersionV2();
        }
        if (deviceKey != null) {
            return;
        }

        // Fetch the challenge private key from the server when it is not present locally.
        if (vault.getChallengePrivateKey() == null) {
            initOxygenClient();
            String authCookieBackup = session.getAuthCookie();
            String eTagBackup = session.getETag();

            // No cookie and no ETag: the read uses a bearer token and asks for the whole tree with
            // its challenge list.
            session.setAuthCookie(null);
            session.setAuthToken(getAuthCookie());
            session.setETag(null);

            datastoreClient.initializeSession(session);

            incrementOxygenCall();
            OxygenResponse<DataStoreV2.NodeList> readResponse = datastoreClient.read(String.valueOf(vault.getUserId()), "32");

            // Restored before the status checks, so the caller's session is left as it was, apart
            // from the cookie clear on failure below.
            session.setAuthCookie(authCookieBackup);
            session.setETag(eTagBackup);

            if (readResponse != null) {
                int errorCode = readResponse.getCode();

                if (errorCode != 200 && errorCode != 206) {
                    session.setAuthCookie(null);

                    apiClient.reportError("changes", errorCode);

                    if (errorCode == 401 && readResponse.getChallengeList() == null) {
                        // unauthorised
                        // authcookie might expire
                        // need to re-login
                        throw new AuthExpireException("Oxygen server access session expired. Please re-login.");
                    }

                    if (errorCode == 503) {
                        // Rate limit reached
                        throw new RatingThresholdException("Oxygen server has been rate-limited. Please try again in an hour.");
                    }
                }
            }

            if (readResponse == null || readResponse.getChallengeList() == null) {
                throw new VaultException("ensureChallengeKey(): challenge list not found");
            }
            // Applied to a throwaway Vault, so this.vault is not changed by the node data.
            VaultNodes.applyVaultNodes(new Vault(), readResponse.getBody());
            byte[] privateKeyBytes = null;
            // With several challenges the private key of the last one is kept.
            for (DataStoreV2.Challenge c : readResponse.getChallengeList().getChallengesList()) {
                privateKeyBytes = c.getPrivateKey().toByteArray();
            }
            vault.setChallengePrivateKey(new SecureBinary(privateKeyBytes));
        }

        try {
            // The decrypted private key is the raw challenge key, kept as deviceKey for later PIN
            // writes and challenge answers.
            byte[] deviceKeyBytes = aesDecryptChallenge(vault, vaultPassword, vault.getChallengeIV(), vault.getChallengeSalt(), vault.getChallengePrivateKey().access());
            deviceKey = new SecureBinary(deviceKeyBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new VaultException("NoSuchAlgorithmException: " + e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            throw new VaultException("NoSuchPaddingException: " + e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new VaultException("InvalidAlgorithmParameterException: " + e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {
            throw new VaultException("IllegalBlockSizeException: " + e.getMessage(), e);
        } catch (BadPaddingException e) {
            throw new VaultException("BadPaddingException: " + e.getMessage(), e);
        } finally {
            // Each access() on a SecureBinary in this class is followed by release(); here it runs
            // on success and on failure.
            vault.getChallengePrivateKey().release();
        }
    }

    /**
     * Tears down after the server reports no vault: sync and SPOC stop, keystore keys are deleted
     * on Marshmallow and later, the account's cache is deleted with the in-memory keys, and so is
     * every file containing the NA GUID along with the backup preferences. Listeners hear of it
     * only if the vault was open.
     */
    public final void handleVaultNotFound()
    {
        LoggingController.log(Level.INFO, getClass().getName(), "onVaultNotFound", "onVaultNotFound stop sync and spoc, clear cache and notify UI that vault not found");
        disableSpoc();
        stopSyncThread();

        if (Utils.isMarshMallowAndAbove()) {
            resetKeyStore();
        }

        clearCache(IdscPreference.getNaGuid());

        if (vaultOpen) {
            broadcastVaultReset();
        }

        clearVaultCache();
    }

    /**
     * Like handleVaultNotFound, but first removes the PIN locally and on the key server through
     * deletePIN and clears the cache files; errors in that step are ignored, so the keystore and
     * cache are still cleared and the password-change broadcast is always sent.
     */
    public final void handlePasswordChange()
    {
        LoggingController.log(Level.INFO, getClass().getName(), "onVaultPasswordChange", "onVaultPasswordChange stop sync and spoc, clear cache and notify UI that vault not found");
        disableSpoc();
        stopSyncThread();

        try {
            deletePIN();
            clearVaultCache();
        }
        catch (Exception ex) {
            // ignore
        }

        if (Utils.isMarshMallowAndAbove()) {
            resetKeyStore();
        }

        clearCache(IdscPreference.getNaGuid());

        broadcastPasswordChange();
    }

    /**
     * Downloads with preserveEtag true, i.e. a full read, through the retry gate. Returns false
     * without a request when the vault is closed or no network is connected.
     */
    @Override
    public boolean forceSync() throws AuthExpireException, RatingThresholdException, VaultException, InvalidVaultPasswordException, IOException, VaultNotFoundException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException
    {
        if (!vaultOpen) {
            LoggingController.log(Level.INFO, getClass().getName(), "forceSync", "Vault is not open. Cannot perform force sync.");
            return false;
        }
        boolean isConnect = IdsafeUtils.isInternetConnected(context);
        if (isConnect) {
            return retryUpdateVault(true);
        }
        return false;
    }

    @Override
    public boolean deleteObject(IdscObject obj) {
        obj.setStatus(VaultObjectStatus.DELETE);
        LoggingController.log(Level.INFO, getClass().getName(), "deleteObject", "deleting existing vault/login object");
        return commitObject(obj);
    }

    /**
     * Without a PIN this does nothing. Otherwise local PIN state is purged and cached, and
     * storePIN records the device key as possibly mismatched and deletes its key-server entry.
     */
    @Override
    public void deletePIN() throws InvalidKeyException, RatingThresholdException, IOException, AuthExpireException, NAGUIDMismatchException, PINInCorrectException, AccountNotExistException, ServerSideException
    {
        if (!vault.hasPIN()) {
            return;
        }
        // Back up the current passcode before the PIN state is purged.
        SecureString passcode = vault.getDeviceKey();

        purgePinState(true);

        storePIN(passcode);
    }

    /**
     * Checks that the cache file deserializes and takes the hint and user id from it, without
     * keeping the vault or decrypting any key. Returns false when there is no cache or it cannot
     * be read.
     */
    public final boolean restoreCachedVault()
    {
        if (!hasCache()) {
            return false;
        }

        ObjectInputStream ois = null;
        try {
            ois = new SecureObjectInputStream(context.openFileInput(getDataFileName()));
            Vault vaultCache = (Vault) ois.readObject();

            passwordHint = vaultCache.getPasswordHint();

            IdscPreference.setUserId(vaultCache.getUserId());
            IdscPreference.setNaAndUserIdPair(vaultCache.getUserId());

            LoggingController.log(Level.INFO, getClass().getName(), "checkCachedVault", "User has a local cached Vault.");

            return true;
        }
        catch (Exception e) {
            LoggingController.logError(Level.SEVERE, getClass().getName(), "checkCachedVault", "User has a local cached Vault.", true);
        }
        finally {
            if (ois != null) {
                try {
                    ois.close();
                }
                catch (IOException ioE) {
                    LoggingController.log(Level.INFO, getClass().getName(), "checkCachedVault", String.format("close persistence file exception: %s", ioE.getMessage()));
                }
            }
        }
        return false;
    }

    /**
     * When the vault is not open, opens from the cache, falling back to a server download with a
     * fresh retry count. startVault runs afterwards even when the vault was already open. An auth
     * expiry ends the session before it is rethrown.
     */
    public final void openVaultFromCacheOrServer() throws InvalidVaultPasswordException, VaultException, IOException, VaultNotFoundException, RatingThresholdException, AuthExpireException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException
    {
        try {
            if (!vaultOpen) {
                LoggingController.log(Level.INFO, getClass().getName(), "openVault", "Vault not open.");
                if (!restoreVaultFromCache()) {
                    LoggingController.log(Level.INFO, getClass().getName(), "openVault", "Local Vault not present or failed to open, will try updateVault to get vault from server");
                    attemptCount = 0;
                    // The boolean result is not checked; only failures that throw leave before
                    // startVault.
                    retryUpdateVault(false);
                }
            }

            startVault();
        }
        catch (AuthExpireException aee) {
            handleAuthExpired();

            throw aee;
        }
    }

    public final synchronized boolean cacheVault()
    {
        boolean success = true;
        LoggingController.log(Level.INFO, getClass().getName(), "cacheVault", "cacheVault()");
        if (vault != null && vault.getPdkSalt() != null && vault.getEncryptionKey() != null
                && vault.getObfuscationKey() != null && vault.getProfileId() != null) {
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(context.openFileOutput(getDataFileName(), Context.MODE_PRIVATE));
                oos.writeObject(vault);

            }
            catch (FileNotFoundException fnfE) {
                success = false;
                LoggingController.log(Level.INFO, getClass().getName(), "cacheVault", String.format("cacheVault(): FileNotFoundException: %s", fnfE.getMessage()));
            }
            catch (IOException ioE) {
                success = false;
                LoggingController.log(Level.INFO, getClass().getName(), "cacheVault", String.format("cacheVault(): IOException: %s", ioE.getMessage()));
            }
            finally {
                if (oos != null) {
                    try {
                        oos.close();
                    }
                    catch (IOException ioE) {
                        LoggingController.log(Level.INFO, getClass().getName(), "cacheVault", String.format("cacheVault(): close persistence file failed: %s", ioE.getMessage()));
                    }
                }
            }
        } else {
            success = false;
        }
        return success;
    }

   /**
    * @return true if a vault is found
    */
   public final boolean checkOnlineVault(Vault vault) throws IOException, AuthExpireException {
      // Reads the user's node tree into the given vault to decide whether a usable vault exists.
      // The user id comes from the loaded vault, the preferences or the server. At most two
      // attempts are made; missing, deleted, empty or incomplete vaults clear local state and
      // return false, and a changed challenge salt handles a password change and returns true.
      this.initOxygenClient();
      
      int retryTimes = 0;
      long userId = -1;
      Vault currentVault = this.vault;
      if (currentVault != null) {
         userId = currentVault.getUserId();
      }
      // At most two attempts; I/O errors wait and try again
      while (true) {
         // Example: the first attempt fails with IOException and waits 5 s; the second also fails;
         // retryTimes becomes 3, the loop ends and IOException is thrown below.
         ++retryTimes;
         if (retryTimes > 2) {
            break;
         }
         try {
            if (-1 == userId) {
               String naId = IdscPreference.getNA();
               if (naId.length() == 0) {
                  LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault",
                          "Norton account is not set.");
                  return false;
               }

               userId = IdscPreference.getUserId();
               // A missing user id or NA GUID is fetched from the server and stored together with
               // the NA pairing.
               if(userId == -1 || IdscPreference.getNaGuid().trim().length() == 0) {
                  ApiResult<Accounts.EncryptionKey> userKey = this.apiClient.getUsersKey();
                  if (!userKey.getSuccess()) {
                     LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault",
                             "Get user id failed");
                     return false;
                  }

                  userId = userKey.getPayload().getEntityId();
                  IdscPreference.setUserId(userId);
                  IdscPreference.setNaAndUserIdPair(userId);
               }
            }

            // An auth cookie is tried once; if it fails, fall back to the auth token
            String responseCookie = getAuthCookie();
            // The first read uses the cookie when one is cached; a 401 without challenge then
            // retries once with a fresh bearer token.
            boolean isFirstCallCookie = responseCookie.contains("DatastoreToken");
            if (isFirstCallCookie) {
               this.session.setAuthCookie(responseCookie);
            } else {
               this.session.setAuthToken(responseCookie);
            }

            this.session.setETag(null);
            this.datastoreClient.initializeSession(this.session);
            // Increment the Oxygen call counter
            incrementOxygenCall();

            // check online vault
            OxygenResponse<DataStoreV2.NodeList> response = datastoreClient.read(String.valueOf(userId), "32");

            // if auth cookie failed, we try once again with auth token
            if (response.getCode() == 401 && response.getChallengeList() == null &&
                    isFirstCallCookie) {
               this.session.setAuthCookie(null);
               this.session.setETag(null);
               responseCookie = getAuthCookie();
               this.session.setAuthToken(responseCookie);
               this.datastoreClient.initializeSession(this.session);
               // Increment the Oxygen call counter
               incrementOxygenCall();
               // check online vault
               response = datastoreClient.read(String.valueOf(userId), "32");
               isFirstCallCookie = false;
            }
            // Any status other than 200 or 206 drops the cookie so later calls build a new header.
            if (response.getCode() != HttpURLConnection.HTTP_OK && response.getCode() != HttpURLConnection.HTTP_PARTIAL) {
               this.session.setAuthCookie(null);
            }

            // 404 and 410 are treated as a vault that no longer exists.
            if (response.getCode() == HttpURLConnection.HTTP_NOT_FOUND ||
                    response.getCode() == HttpURLConnection.HTTP_GONE) {
               handleVaultNotFound();
               return false;
            } else if (response.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED && response.getChallengeList() == null) {
               this.apiClient.reportError(String.format("vault check, isAuthCookie:%b", isFirstCallCookie), response.getCode());
               throw new AuthExpireException();
            } else if (response.getCode() == 503) {
               this.apiClient.reportError("changes", response.getCode());
               throw new RatingThresholdException();
            } else if (response.getBody() == null || (response.getCode() != HttpURLConnection.HTTP_OK &&
                    response.getCode() != HttpURLConnection.HTTP_PARTIAL &&
                    response.getCode() != HttpURLConnection.HTTP_NOT_MODIFIED &&
                    response.getCode() != HttpURLConnection.HTTP_UNAUTHORIZED)) {
               // Unexpected codes or a missing body are reported, and the loop runs again at once,
               // counting an attempt, without the 5-second wait.
               this.apiClient.reportError("changes", response.getCode());
            } else {
               LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault", "Get challenge succeeded, reading node list");
               // Compare the locally stored challenge salt with the server's node list
               byte[] localChallengeSalt = this.getChallengeSaltFromLocalFile();
               // A cached salt that does not match the server's means the password changed
               // elsewhere; a vault exists, so true is returned after local state is reset.
               if (localChallengeSalt != null && !VaultNodes.matchesChallengeSaltList(localChallengeSalt, vault, response.getBody())) {
                  handlePasswordChange();
                  return true;
               }

               if (response.getBody().getNodesCount() == 1) {
                  DataStoreV2.Node node = response.getBody().getNodes(0);
                  if (node.getPath().equals("/32") && node.getValuesList().isEmpty()) {
                     // Root node without values: there is no vault on the server
                     LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault", "No Vault on the server! Have you reseted your Vault from other IDSafe clent?");
                     handleVaultNotFound();
                     return false;
                  }
               }
               // Any node marked deleted is treated as a removed vault.
               for (DataStoreV2.Node node : response.getBody().getNodesList()) {
                  if (node.getDeleted()) {
                     handleVaultNotFound();
                     return false;
                  }
               }

               // Fills the caller's vault; the loop ends successfully only when IV, salt, hint and
               // profile id are all present.
               VaultNodes.applyVaultNodes(vault, response.getBody());
               if (isVaultComplete(vault)) {
                  break;
               }

               handleVaultNotFound();
               return false;
            }
         } catch (SSLException e) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault", "SSL Exception. Check if device time is calibrated!");
            notifySslError();
            throw e;
         } catch (AuthExpireException e) {
            handleAuthExpired();
            throw e;
         } catch (IOException e) {
            if (IdsafeUtils.isAuthChallengeMissing(e)) {
               LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault", "401 Exception. Login expired! Require user to re-login.");
               handleAuthExpired();
               throw new AuthExpireException("While checking Online Vault, auth expired is detected.");
            }
            LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault", "IOException(" + e.getMessage() + ") while " + (retryTimes) + " time(s) checking Online Vault.");
            try {
               // The wait keeps the two attempts 5 seconds apart; an interrupt ends the check as
               // an IOException.
               Thread.sleep(5000);
            } catch (InterruptedException interrupted) {
               LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault", "Checking Online Vault thread is interrupted: " + interrupted.getMessage());
               throw new IOException("Checking Online Vault thread is interrupted!");
            }
         } catch (RatingThresholdException e) {
            // Rate limiting ends the check at once as an IOException, without a second attempt.
            LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault", "RatingThresholdException, After max retries, IDSafe still could not connect to server to detece Vault status.");
            throw new IOException("Rating Threshold reached!");
         }
      }

      // Reached only when both attempts were used up without a result.
      if (retryTimes > 2) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault", "After max retries, IDSafe still could not connect to server to detece Vault status.");
         throw new IOException("Cannot connect to server!");
      }
      this.passwordHint = vault.getPasswordHint();


      LoggingController.log(Level.INFO, this.getClass().getName(), "checkOnlineVault", String.format("Profile Id property of root node(/32): %s", vault.getProfileId()));
      // An empty profile id reports no vault even though nodes were read.
      return !vault.getProfileId().equals("");
   }

   /**
    * Gives the target this vault's item lists, tags and profile version, but none of its keys or
    * challenge data. Does nothing when no vault is loaded.
    */
   public final void copyContentsTo(Vault vault) {
      if (this.vault != null) {
         vault.setLogins(this.vault.getLogins());
         vault.setNotes(this.vault.getNotes());
         vault.setIdentities(this.vault.getIdentities());
         vault.setCreditCards(this.vault.getCreditCards());
         vault.setBankAccounts(this.vault.getBankAccounts());
         vault.setAssociatedUrl(this.vault.getAssociatedUrl());
         vault.setAuthenticator(this.vault.getAuthenticator());
         vault.setFile(this.vault.getFile());
         vault.setPasswordBreaches(this.vault.getPasswordBreaches());
         vault.setLoginHistory(this.vault.getLoginHistory());
         vault.setLoginIgnoredBreaches(this.vault.getLoginIgnoredBreaches());
         vault.setDeletedUnknownBreach(this.vault.getDeletedUnknownBreach());
         vault.setProfileVersion(this.vault.getProfileVersion());
         vault.setTags(this.vault.getTags());
      }
   }

   /**
    * Gets the vault key, decrypting it with the vault password or the PIN if not yet set.
    */
   @Override
   public SecureBinary getKey() throws VaultException, InvalidVaultPasswordException, PINInCorrectException,
           NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException,
           RatingThresholdException, IOException, AuthExpireException {
      // Decrypts the vault key once and caches it in vaultKey; later calls return the cache. The
      // password is preferred over the PIN, and with neither a VaultException is thrown. With no
      // vault loaded the current vaultKey, possibly null, is returned.
      try {
         Vault currentVault = this.vault;
         if (currentVault != null && this.vaultKey == null) {
            SecureString password = this.vaultPassword;
            if (password == null && this.pin == null) {
               LoggingController.log(Level.INFO, this.getClass().getName(), "getKey", "Vault password is null");
               throw new VaultException("Vault password is needed");
            }
            if (password != null) {
               this.vaultKey = currentVault.decryptEncryptionKey(password);
            } else {
               this.vaultKey = getVaultKeyUsingPIN(this.pin);
            }
         }
         return this.vaultKey;
      } catch (UnsupportedEncodingException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getKey", "UnsupportedEncodingException: " + e.getMessage());
         throw new VaultException("UnsupportedEncodingException: " + e.getMessage(), e);
      } catch (InvalidKeyException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getKey", "InvalidKeyException: " + e.getMessage());
         throw new VaultException("InvalidKeyException: " + e.getMessage(), e);
      } catch (NoSuchAlgorithmException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getKey", "NoSuchAlgorithmException: " + e.getMessage());
         throw new VaultException("NoSuchAlgorithmException: " + e.getMessage(), e);
      } catch (IllegalBlockSizeException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getKey", "IllegalBlockSizeException: " + e.getMessage());
         throw new VaultException("IllegalBlockSizeException: " + e.getMessage(), e);
      } catch (NoSuchPaddingException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getKey", "NoSuchPaddingException: " + e.getMessage());
         throw new VaultException("NoSuchPaddingException: " + e.getMessage(), e);
      } catch (BadPaddingException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getKey", "BadPaddingException: " + e.getMessage());
         throw new VaultException("BadPaddingException: " + e.getMessage(), e);
      } catch (InvalidAlgorithmParameterException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getKey", "InvalidAlgorithmParameterException: " + e.getMessage());
         throw new VaultException("InvalidAlgorithmParameterException: " + e.getMessage(), e);
      } catch (NoSuchProviderException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getKey", "NoSuchProviderException: " + e.getMessage());
         throw new VaultException("NoSuchProviderException: " + e.getMessage(), e);
      } catch (InvalidVaultPasswordException e) {
         // A rejected password is forgotten, so a later call without a new password fails instead
         // of trying it again.
         vaultPassword = null;
         throw e;
      }
   }

   /**
    * Gets the obfuscation key, decrypting it with the given key if not cached yet.
    */
   @Override
   public SecureBinary getObfuscationKey(SecureBinary key) throws VaultException {
      try {
         if (this.vault != null && this.backupKey != null) {
            return this.backupKey;
         }

         if (this.vault == null) {
            setVaultFromCache();
            broadcastVaultMessage(7);
         }
         return this.vault != null ? this.backupKey = vault.decryptObfuscationKey(key) : null;
      } catch (UnsupportedEncodingException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getObfuscationKey", "UnsupportedEncodingException: " + e.getMessage());
         throw new VaultException("UnsupportedEncodingException: " + e.getMessage(), e);
      } catch (InvalidKeyException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getObfuscationKey", "InvalidKeyException: " + e.getMessage());
         throw new VaultException("InvalidKeyException: " + e.getMessage(), e);
      } catch (NoSuchAlgorithmException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getObfuscationKey", "NoSuchAlgorithmException: " + e.getMessage());
         throw new VaultException("NoSuchAlgorithmException: " + e.getMessage(), e);
      } catch (IllegalBlockSizeException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getObfuscationKey", "IllegalBlockSizeException: " + e.getMessage());
         throw new VaultException("IllegalBlockSizeException: " + e.getMessage(), e);
      } catch (NoSuchPaddingException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getObfuscationKey", "NoSuchPaddingException: " + e.getMessage());
         throw new VaultException("NoSuchPaddingException: " + e.getMessage(), e);
      } catch (BadPaddingException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getObfuscationKey", "BadPaddingException: " + e.getMessage());
         throw new VaultException("BadPaddingException: " + e.getMessage(), e);
      } catch (InvalidAlgorithmParameterException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getObfuscationKey", "InvalidAlgorithmParameterException: " + e.getMessage());
         throw new VaultException("InvalidAlgorithmParameterException: " + e.getMessage(), e);
      } catch (NoSuchProviderException e) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getObfuscationKey", "NoSuchProviderException: " + e.getMessage());
         throw new VaultException("NoSuchProviderException: " + e.getMessage(), e);
      }
   }

   /**
    * Gets the device key, restoring the cached vault first when it is not open.
    */
   @Override
   public String getDeviceKey() {
      // When closed, a readable cache is opened with restoreVaultFromCache, which decrypts the
      // keys and may contact the key server; any failure gives null.
      String deviceKey;
      try {
         if (this.vaultOpen) {
            deviceKey = getDeviceKeyString();
         } else if (restoreCachedVault()) {
            restoreVaultFromCache();
            deviceKey = getDeviceKeyString();
         } else {
            deviceKey = null;
         }
      } catch (Exception e) {
         deviceKey = null;
      }
      return deviceKey;
   }

   /**
    * Gets the Logins for the current vault.
    */
   @Override
   public List<Login> getLogins() {
      // These getters return null, not an empty list, while the vault is closed or not loaded, so
      // callers must check for null.
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getLogins", "Vault is not open. There's no Logins.");
         return null;
      } else {
         return this.vault != null ? this.vault.getLogins() : null;
      }
   }

   /**
    * Gets the Notes for the current vault.
    */
   @Override
   public List<Note> getNotes() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getNotes", "Vault is not open. There's no Note.");
         return null;
      } else {
         return this.vault != null ? this.vault.getNotes() : null;
      }
   }

   /**
    * Gets the Identities for the current vault.
    */
   @Override
   public List<Identity> getIdentities() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getIdentities", "Vault is not open. There's no Identities.");
         return null;
      } else {
         return this.vault != null ? this.vault.getIdentities() : null;
      }
   }

   /**
    * Gets the creditCards for the current vault.
    */
   @Override
   public List<Wallet> getCreditCards() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getCreditCards", "Vault is not open. There's no CreditCard.");
         return null;
      } else {
         return this.vault != null ? this.vault.getCreditCards() : null;
      }
   }

   @Override
   public List<Wallet> getBankAccounts() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getBankAccounts", "Vault is not open. There's no BankAccount.");
         return null;
      } else {
         return this.vault != null ? this.vault.getBankAccounts() : null;
      }
   }

   @Override
   public List<Authenticator> getAuthenticator() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getAuthenticator", "Vault is not open. There's no Authenticator.");
         return null;
      } else {
         return this.vault != null ? this.vault.getAuthenticator() : null;
      }
   }

   @Override
   public List<AssociatedUrl> getAssociatedUrl() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getAssociatedUrl", "Vault is not open. There's no AssociatedUrl.");
         return null;
      } else {
         return this.vault != null ? vault.getAssociatedUrl() : null;
      }
   }

   @Override
   public List<Address> getAddresses() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getAddresses", "Vault is not open. There's no Addresses.");
         return null;
      } else {
         return this.vault != null ? this.vault.getAddresses() : null;
      }
   }

   @Override
   public List<File> getFile() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getFile", "Vault is not open. There's no File.");
         return null;
      } else {
         return this.vault != null ? this.vault.getFile() : null;
      }
   }

   @Override
   public List<PasswordBreaches> getPasswordBreaches() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getPasswordBreaches", "Vault is not open. There's no PasswordBreaches.");
         return null;
      } else {
         return this.vault != null ? this.vault.getPasswordBreaches() : null;
      }
   }

   @Override
   public List<LoginHistory> getLoginHistory() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getLoginHistory", "Vault is not open. There's no LoginHistory.");
         return null;
      } else {
         return this.vault != null ? this.vault.getLoginHistory() : null;
      }
   }

   @Override
   public List<LoginIgnoredBreaches> getLoginIgnoredBreaches() {
      if (!this.vaultOpen) {

         return null;
      } else {
         return this.vault != null ? this.vault.getLoginIgnoredBreaches() : null;
      }
   }

   /**
    * Gets the Deleted Breaches of the vault.
    */
   @Override
   public List<DeletedUnknownBreach> getDeletedUnknownBreach() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getDeletedUnknownBreach", "Vault is not open. There's no DeletedUnknownBreach.");
         return null;
      } else {
         return this.vault != null ? this.vault.getDeletedUnknownBreach() : null;
      }
   }

   @Override
   public List<Wallet> getOnlinePaymentServices() {
      if (!this.vaultOpen) {
         LoggingController.log(Level.INFO, this.getClass().getName(), "getOnlinePaymentServices", "Vault is not open. There's no PaymentService.");
         return null;
      } else {
         return this.vault != null ? this.vault.getOnlinePaymentServices() : null;
      }
   }

   @Override
   public SecureBinary getChallengeDerivedkey() throws VaultException, RatingThresholdException, AuthExpireException,
           InvalidKeyException, IOException {
      // ensureChallengeKey fills deviceKey or throws, so the result is the challenge key.
      ensureChallengeKey();
      return deviceKey;
   }

   /**
    * Reads changes through the account API since the stored numeric server version and, if the
    * response carries challenges, decrypts the challenge private key with vaultPassword. Returns
    * null when the request fails or no challenge comes back. Decryption fills a throwaway Vault,
    * so this.vault is not modified.
    */
   public SecureBinary getChallengeKey() throws VaultException, InvalidVaultPasswordException, RatingThresholdException, IOException, AuthExpireException,
           InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
           IllegalBlockSizeException, BadPaddingException {
      long userId;
      long serverVersion = 0;
      synchronized (vaultLock) {
         serverVersion = vault == null ? 0 : vault.getServerVaultVersion();
         userId = vault == null ? IdscPreference.getUserId() : vault.getUserId();
      }

      // apiClient must already be set by initOxygenClient; this method does not call it.
      ApiResult<DataStore.GetChangeListResponse2> res = apiClient.getChanges(userId, serverVersion);
      // Increment the Oxygen call counter
      incrementOxygenCall();

      if (res.getSuccess() && res.getPayload().getChallengesCount() != 0) {
         Vault vault = new Vault();
         return new SecureBinary(decryptChallengeFromChangeList(vault, res.getPayload(), vaultPassword));
      }

      return null;
   }

   /**
    * Same as getChallengeKey through the node-tree API, sending a bearer token and the stored
    * ETag. Any code other than 200 or 206 returns null after dropping the cookie.
    */
   public SecureBinary getChallengeKeyV2() throws VaultException, InvalidVaultPasswordException,
           RatingThresholdException, IOException, AuthExpireException, InvalidKeyException, NoSuchAlgorithmException,
           NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
      long userId;
      String serverVersion = null;
      synchronized (vaultLock) {
         serverVersion = vault == null ? null : vault.getServerVaultVersionV2();
         userId = vault == null ? IdscPreference.getUserId() : vault.getUserId();
      }

      session.setAuthToken(getAuthCookie());
      session.setETag(serverVersion);
      datastoreClient.initializeSession(session);
      // Increment the Oxygen call counter
      incrementOxygenCall();

      OxygenResponse<DataStoreV2.NodeList> response = datastoreClient.read(String.valueOf(userId), "32");
      if (response.getCode() != HttpURLConnection.HTTP_OK && response.getCode() != HttpURLConnection.HTTP_PARTIAL) {
         session.setAuthCookie(null);
         return null;
      }

      if (response.getChallengeList() != null && response.getChallengeList().getChallengesCount() != 0) {
         Vault vault = new Vault();
         return new SecureBinary(decryptChallengeFromNodes(vault, response, vaultPassword));
      }

      return null;
   }

    /**
     * Kind of PIN write passed to postEkc and postKeysToNks; it decides the token handling and
     * what is saved when the key server fails.
     */
    public enum PIN_CRUD_TYPE {
        CREATE, SALT_ROTATE, CHANGE, DELETE;

        public static PIN_CRUD_TYPE[] all() {
            return values();
        }
    }

    /**
     * True only when both vaults exist and their salts differ by content. Arrays.equals treats two
     * nulls as equal, so a vault without salt compared with one that has a salt counts as changed.
     */
    public final boolean challengeSaltChanged(Vault oldVault, Vault newVault) {
        if (oldVault != null && newVault != null) {
            if (!Arrays.equals(oldVault.getChallengeSalt(), newVault.getChallengeSalt())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the PIN entry to the key server: the vault key is encrypted with the PIN, with
     * deviceKey's bytes passed as the salt argument, and posted with a PBKDF2 lookup key under the
     * vault's device key. vaultKey and deviceKey must be set. For CREATE a fresh access token is
     * installed first and an expiry ends the session; the other types retry once with a new
     * ticket.
     */
    public final int postEkc(SecureString pin, PIN_CRUD_TYPE pinCrudType) throws VaultException, RatingThresholdException, IOException, NAGUIDMismatchException, PINInCorrectException, AccountNotExistException, ServerSideException, AuthExpireException {
        int result;
        PINData pinData = new PINData();
        // pinData starts from the vault's current PIN salt and key; after a successful post
        // storePinData writes its values back to the vault.
        pinData.setPinSalt(vault.getPinSalt());
        pinData.setEncryptionKeyForPIN(vault.getEncryptionKeyForPIN());
        SecureBinary EKC;
        try {
            EKC = encryptVaultKeyWithPin(pin, this.vaultKey, this.deviceKey.access(), pinData);
        } finally {
            if (this.deviceKey != null) {
                this.deviceKey.release();
            }
        }
        // Derived from pinData's salt after encryption, the salt storePinData then gives the vault
        // and getKeysUsingPIN later reads.
        SecureBinary pinLookupKey = Vault.PBKDF2(pin, 32, pinData.getPinSalt(), 1000);
        // CREATE always starts with a cleared token and the current access token as ticket.
        if (pinCrudType == PIN_CRUD_TYPE.CREATE) {
            NksClient.getInstance().clearToken();
            String token = getAccessTokenOrExpire();
            NksClient.getInstance().setServiceTicket(token);
        }
        try {
            result = postKeysToNks(pinLookupKey, vault.getDeviceKey(), EKC, pinData, pinCrudType);
        } catch (AuthExpireException eae) {
            if (pinCrudType == PIN_CRUD_TYPE.CREATE) {
                handleAuthExpired();
                throw eae;
            }
            String newServiceTicket = getAccessTokenOrExpire();
            try {
                NksClient.getInstance().setServiceTicket(newServiceTicket);
                result = postKeysToNks(pinLookupKey, vault.getDeviceKey(), EKC, pinData, pinCrudType);
            } catch (AuthExpireException eae2) {
                handleAuthExpired();
                throw eae2;
            }
        }
        return result;
    }

    @Override
    public List<Tags> getTags() {
        if (!vaultOpen)
            return null;
        return vault != null ? vault.getTags() : null;
    }

    @Override
    public long getVaultVersion() {
        if (!vaultOpen) {
            LoggingController.log(Level.INFO, getClass().getName(), "getVaultVersion", "Vault is not open.");
            return 0;
        }
        return vault != null ? vault.getVaultVersion() : 0;
    }

    @Override
    public String getVaultVersionETag() {
        if (!vaultOpen) {
            LoggingController.log(Level.INFO, getClass().getName(), "getVaultVersion", "Vault is not open.");
            return null;
        }
        return vault != null ? vault.getVaultVersionEtag() : null;
    }

    @Override
    public List<Wallet> getWallets() {
        if (!vaultOpen) {
            LoggingController.log(Level.INFO, getClass().getName(), "getWallets", "Vault is not open. There's no Wallets.");
            return null;
        }
        return vault != null ? vault.getWallets() : null;
    }

    /**
     * Besides checking the file, it deletes the cache of a user ConfigurationManager reports as
     * upgrading from an older build and not yet upgraded, and reports no cache for that user.
     */
    @Override
    public boolean hasCache() {
        String vaultFile = context.getFilesDir() + java.io.File.separator + getDataFileName();
        java.io.File tempFile = new java.io.File(vaultFile);
        LoggingController.log(Level.INFO, getClass().getName(), "hasCache",
                String.format("local cache check - cache is present: %b", tempFile.exists()));
        boolean exists = tempFile.exists();
        if (!ConfigurationManager.getInstance().isUserAlreadyUpgraded(
                IdscPreference.getNaGuid()) && exists && ConfigurationManager.getInstance()
                .isUserUpgradeFrom2_5OrOlderBuild(IdscPreference.getNaGuid())) {
            clearCache(IdscPreference.getNaGuid());
            exists = false;
        }
        return exists;
    }

    @Override
    public boolean hasPIN() {
        return vault != null && vault.hasPIN();
    }

    /**
     * Online it asks the server through checkOnlineVault with a scratch vault; offline it returns
     * whether the cache file deserializes.
     */
    @Override
    public boolean hasVault() throws IOException, AuthExpireException {
        Vault tempVault = new Vault();
        return IdsafeUtils.isInternetConnected(context) ? checkOnlineVault(tempVault) : restoreCachedVault();
    }

    @Override
    public boolean isVaultDirty() {
        if (!vaultOpen) {
            LoggingController.log(Level.INFO, getClass().getName(), "isVaultDirty", "Vault is not open.");
            return false;
        }
        LoggingController.log(Level.INFO, getClass().getName(), "isVaultDirty", String.format("Vault is dirty: %b", vault != null && vault.hasPendingChanges()));
        return (vault != null && vault.hasPendingChanges());
    }

    @Override
    public boolean isVaultOpen() {
        return vaultOpen;
    }

    /**
     * Queues the change and writes the cache; the sync thread is woken and true returned only if
     * the write succeeds. A failed write removes the change again, so memory and disk agree.
     */
    public final boolean commitObject(IdscObject o) {
        if (!vaultOpen) {
            LoggingController.log(Level.INFO, getClass().getName(), "commitObjectToVault", "Vault is not open. Cannot make changes to it.");
            return false;
        }
        if (vault != null) {
            vault.addPendingChanges(o);
            if (cacheVault()) {
                synchronized (keyLock) {
                    // Wakes the sync thread waiting in run, which then finds the pending change.
                    keyLock.notify();
                }
                return true;
            }
            else {
                vault.removePendingChange(o, false);
            }
        }
        return false;
    }

    /**
     * All objects are queued before a single cache write; if that write fails, all of them are
     * removed again.
     */
    public final boolean commitObjects(List<IdscObject> toSend) {
        if (!vaultOpen) {
            LoggingController.log(Level.INFO, getClass().getName(), "commitObjectToVault", "Vault is not open. Cannot make changes to it.");
            return false;
        }
        if (toSend == null) {
            return false;
        }
        if (vault != null) {
            for (IdscObject o : toSend) {
                vault.addPendingChanges(o);
            }
            if (cacheVault()) {
                synchronized (keyLock) {
                    keyLock.notify();
                }
                return true;
            }
            else {
                for (IdscObject o : toSend) {
                    vault.removePendingChange(o, false);
                }
            }
        }
        return false;
    }

    /**
     * Posts the lookup key and encrypted blob; on success the new PIN salt and key become the
     * vault's and are cached. On a timeout the server state is unknown: CHANGE and SALT_ROTATE
     * keep the new data marked as possibly mismatched, CREATE marks the device key and deletes its
     * entry. A missing account on CHANGE or SALT_ROTATE purges the local PIN.
     */
    public final int postKeysToNks(SecureBinary pinLookupKey, SecureString deviceKey, SecureBinary EKC, PINData pinData, PIN_CRUD_TYPE pinCrudType) throws RatingThresholdException, IOException, AuthExpireException, NAGUIDMismatchException, PINInCorrectException, AccountNotExistException, ServerSideException, VaultException {
        int result;
        try {
            result = NksClient.getInstance().postBinary(deviceKey.toString(), pinLookupKey, EKC);
            storePinData(pinData);
        } catch (SocketTimeoutException e) {
            if (pinCrudType == PIN_CRUD_TYPE.SALT_ROTATE || pinCrudType == PIN_CRUD_TYPE.CHANGE) {
                // savePINData sets the possible-mismatch flag, which makes storePinData keep the
                // salt and key inside PINData as well as in the vault.
                savePINData(pinData);
            } else if (pinCrudType == PIN_CRUD_TYPE.CREATE) {
                // CREATE: the device key is recorded and its server entry deleted, so a
                // half-created PIN is not left behind.
                storePIN(deviceKey);
            }
            throw e;
        } catch (NAGUIDMismatchException e3) {
            handleAuthExpired();
            throw e3;
        } catch (AccountNotExistException e2) {
            if (pinCrudType == PIN_CRUD_TYPE.CHANGE || pinCrudType == PIN_CRUD_TYPE.SALT_ROTATE) {
                purgePinState(true);
                if (opened) {
                    broadcastVaultMessage(2);
                }
            }
            throw e2;
        }
        return result;
    }

    /**
     * Posts the PIN entry again as CHANGE, using the PIN in memory or, on Marshmallow and later,
     * the PIN decrypted from the encrypted-PIN store. If anything fails, PIN login is switched
     * off: PIN deleted, encrypted PIN cleared, the PIN setting set to 2 and keypad randomisation
     * off.
     */
    public final void preservePin() {
        try {
            String key = IdscPreference.getNA() + "_encryptedPIN";
            String str = ConfigurationManager.getInstance().getEncryptedPIN(key);
            if (pin != null) {
                postEkc(pin, PIN_CRUD_TYPE.CHANGE);
            } else if (str != null && Utils.isMarshMallowAndAbove()) {
                String clearPin = VaultKeys.decryptString(key, str);
                if (clearPin != null)
                    postEkc(new SecureString(clearPin), PIN_CRUD_TYPE.CHANGE);
            }
        } catch (Exception e) {
            try {
                deletePIN();
                clearEncryptedPIN();
                ConfigurationManager.getInstance().setPin(2, IdscPreference.getNaGuid());
                ConfigurationManager.getInstance().setRandomizeKeypadEnable(false, IdscPreference.getNaGuid());
            } catch (Exception exg) {
                LoggingController.log(Level.INFO, getClass().getName(), "preservePIN", "Exception when deleting pin: " + exg.getMessage());
            }
            LoggingController.log(Level.INFO, getClass().getName(), "preservePIN", "Failed to preserve PIN: " + e.getMessage());
        }
    }

    /**
     * The vault always takes the new salt and key. PINData keeps its own copy only while a server
     * mismatch is possible; otherwise they are nulled before PINData is stored. The vault is then
     * cached.
     */
    public final void storePinData(PINData pinData) {
        vault.setPinSalt(pinData.getPinSalt());
        vault.setEncryptionKeyForPIN(pinData.getEncryptionKeyForPIN());
        if (!pinData.getPossibleServerPinDataMismatch()) {
            pinData.setPinSalt(null);
            pinData.setEncryptionKeyForPIN(null);
        }
        vault.setPINData(pinData);
        cacheVault();
    }

    /**
     * With save false the purge stays in memory only until the next cacheVault.
     */
    public final void purgePinState(boolean save) {
        vault.purgePin();
        pin = null;
        IdscPreference.setPinFailCount(0);
        if (save)
            cacheVault();
    }

    /**
     * Message layout: first 16 bytes IV, the rest ciphertext, decrypted with AES/CBC without
     * padding. Example: a 48-byte message gives a 16-byte IV and 32 bytes, two blocks, of
     * ciphertext.
     */
    public byte[] decryptAes(final byte[] key, byte[] message) throws UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException,
            NoSuchProviderException, InvalidVaultPasswordException {

        byte[] IV = ByteArrays.copyOfRange(message, 0, 16);
        byte[] encrypted = ByteArrays.copyOfRange(message, 16, message.length);

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(IV);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
        return cipher.doFinal(encrypted);
    }

    /**
     * Once the key server state is known, the mismatch flag and the kept salt and key are cleared
     * and the vault cached; errors are ignored.
     */
    public final void clearPinSecrets() {
        try {
            PINData pinData = vault.getPINData();
            if (pinData != null) {
                if (pinData.getPossibleServerPinDataMismatch()) {
                    pinData.setPossibleServerPinDataMismatch(false);
                    pinData.setPinSalt(null);
                    pinData.setEncryptionKeyForPIN(null);
                    cacheVault();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Answers the server's challenges: the challenge key comes from the cached deviceKey, from the
     * vault password, or from the key server with the PIN, and decrypts each challenge's client
     * data (IV + ciphertext). Each answer carries the decrypted bytes, the session and entity id,
     * and aesKeySize as app id. Failures become VaultException.
     */
    public final DataStoreV2.ChallengeList decryptChallenges(Vault vault, OxygenResponse<DataStoreV2.NodeList> response) throws VaultException, InvalidVaultPasswordException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException {
        LoggingController.log(Level.INFO, getClass().getName(), "decryptChallenge", String.format(
                "decryptChallenge() bags=%d, challenges=%d",
                response.getChallengeList().getChallengesList().size(),
                response.getChallengeList().getChallengesCount()));
        ChallengeContext ctx = new ChallengeContext();
        readChallengeFromNodes(vault, response, "decryptChallenge", ctx);

        DataStoreV2.ChallengeList challengeResponseList = null;
        // Decrypt each challenge payload and wrap it with the original
        // challenge header; the result holds the last decrypted challenge
        for (DataStoreV2.Challenge challenge : response.getChallengeList().getChallengesList()) {
            LoggingController.log(Level.INFO, getClass().getName(), "decryptChallenge", String.format("  ChallengeRequest: challenge=%s(%d) appid=%d sessionid=%d", challenge.getClientData(), challenge.getClientData().size(), challenge.getAppId(), challenge.getSessionId()));
            byte[] challengeAsBytes = challenge.getClientData().toByteArray();
            byte[] decryptedBytes;
            byte[] encryptionKey;
            try {
                // Keystore path: the challenge key was installed by openVaultUsingKeyStore.
                if (keyCached && deviceKey != null) {
                    encryptionKey = deviceKey.access();
                } else {
                    // Before the vault is opened, or whenever a password is known, the key is
                    // derived from the password and the challenge private key read from the
                    // response.
                    if (!opened || vaultPassword != null) {
                        encryptionKey = aesDecryptChallenge(vault, vaultPassword, ctx.challengeBytes, ctx.challengeSalt, ctx.challengePrivateKey);
                    } else {
                        // PIN path: the challenge key is fetched from the key server once and then
                        // kept as deviceKey for later challenges.
                        if (deviceKey == null) {
                            SecureBinary challengeKey = getChallengeKeyUsingPIN(pin);
                            // The clone gives deviceKey its own copy of the key bytes, independent
                            // of the array held by challengeKey.
                            deviceKey = new SecureBinary(challengeKey.access().clone());
                        }
                        encryptionKey = deviceKey.access();
                    }
                }
                // decryptAes splits the client data into its 16-byte IV and the ciphertext.
                decryptedBytes = decryptAes(encryptionKey, challengeAsBytes);
            } catch (IOException e2) {
                LoggingController.log(Level.INFO, getClass().getName(), "decryptChallenge", String.format("IOException: %s", e2.getMessage()));
                throw new VaultException("IOException: " + e2.getMessage(), e2);
            } catch (InvalidKeyException e3) {
                LoggingController.log(Level.INFO, getClass().getName(), "decryptChallenge", String.format("InvalidKeyException: %s", e3.getMessage()));
                throw new VaultException("InvalidKeyException: " + e3.getMessage(), e3);
            } catch (NoSuchAlgorithmException e4) {
                LoggingController.log(Level.INFO, getClass().getName(), "decryptChallenge", String.format("NoSuchAlgorithmException: %s", e4.getMessage()));
                throw new VaultException("NoSuchAlgorithmException: " + e4.getMessage(), e4);
            } catch (IllegalBlockSizeException e5) {
                LoggingController.log(Level.INFO, getClass().getName(), "decryptChallenge", String.format("IllegalBlockSizeException: %s", e5.getMessage()));
                throw new VaultException("IllegalBlockSizeException: " + e5.getMessage(), e5);
            } catch (NoSuchPaddingException e6) {
                LoggingController.log(Level.INFO, getClass().getName(), "decryptChallenge", String.format("NoSuchPaddingException: %s", e6.getMessage()));
                throw new VaultException("NoSuchPaddingException: " + e6.getMessage(), e6);
            } catch (BadPaddingException e7) {
                LoggingController.log(Level.INFO, getClass().getName(), "decryptChallenge", String.format("BadPaddingException: %s", e7.getMessage()));
                throw new VaultException("BadPaddingException: " + e7.getMessage(), e7);
            } catch (InvalidAlgorithmParameterException e8) {
                LoggingController.log(Level.INFO, getClass().getName(), "decryptChallenge", String.format("InvalidAlgorithmParameterException: %s", e8.getMessage()));
                throw new VaultException("InvalidAlgorithmParameterException: " + e8.getMessage(), e8);
            } catch (NoSuchProviderException e9) {
                LoggingController.log(Level.INFO, getClass().getName(), "decryptChallenge", String.format("NoSuchProviderException: %s", e9.getMessage()));
                throw new VaultException("NoSuchProviderException: " + e9.getMessage(), e9);
            } catch (RatingThresholdException ee) {
                LoggingController.log(Level.INFO, getClass().getName(), "decryptChallenge", String.format("RatingThresholdException: %s", ee.getMessage()));
                throw new VaultException("RatingThresholdException: " + ee.getMessage(), ee);
            } catch (AuthExpireException eae) {
                LoggingController.log(Level.INFO, getClass().getName(), "decryptChallenge", String.format("AuthExpireException: %s", eae.getMessage()));
                throw new VaultException("AuthExpireException: " + eae.getMessage(), eae);
            } finally {
                // deviceKey is released after every challenge, whichever path produced the key.
                if (deviceKey != null) {
                    deviceKey.release();
                }
            }
            DataStoreV2.Challenge challengeDecrypted = DataStoreV2.Challenge.newBuilder()
                    .setDecryptedChallenge(ByteString.copyFrom(decryptedBytes))
                    .setAppId(aesKeySize)
                    .setSessionId(challenge.getSessionId())
                    .setEntityId(challenge.getEntityId()).build();
            challengeResponseList = DataStoreV2.ChallengeList.newBuilder()
                    .addChallenges(challengeDecrypted).build();
        }
        return challengeResponseList;
    }

    /**
     * When online and the vault has no PIN but its PINData says a server mismatch is possible,
     * deletes that device key's entry on the key server, retrying once with a new ticket; success
     * clears the kept secrets. A NA GUID mismatch clears them too. Every error ends here silently,
     * the rethrown expiry included.
     */
    public final void refreshPinSession(){
        try {
            if (!IdsafeUtils.isInternetConnected(this.context)) {
                return;
            }
            Vault localVault = this.vault;
            if (localVault == null) {
                return;
            }
            PINData pinData = localVault.getPINData();
            if (pinData == null || this.vault.hasPIN() || !pinData.getPossibleServerPinDataMismatch() || pinData.getDeviceKey() == null) {
                return;
            }
            try {
                this.deletePINFromNks(pinData.getDeviceKey());

            } catch (AuthExpireException ex) {
                // Retry with new ticket
                String ticket = this.getAccessTokenOrExpire();

                try {
                    NksClient.getInstance().setServiceTicket(ticket);
                    this.deletePINFromNks(pinData.getDeviceKey());

                } catch (AuthExpireException ex2) {
                    handleAuthExpired();
                    throw ex2;
                }
            } catch (NAGUIDMismatchException e) {
                this.clearPinSecrets();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }
    /**
     * Collects, for each item type, the backup items addPendingChanges selects and queues them all
     * with one commitObjects call; nothing in the vault is removed.
     */
    @Override
    public void mergeBackup(Vault restoreVault) {
        List<IdscObject> pendingChange = new ArrayList();
        this.addPendingChanges(pendingChange, restoreVault.getLogins());
        this.addPendingChanges(pendingChange, restoreVault.getAddresses());
        this.addPendingChanges(pendingChange, restoreVault.getNotes());
        this.addPendingChanges(pendingChange, restoreVault.getIdentities());
        this.addPendingChanges(pendingChange, restoreVault.getCreditCards());
        this.addPendingChanges(pendingChange, restoreVault.getBankAccounts());
        this.addPendingChanges(pendingChange, restoreVault.getAssociatedUrl());
        this.addPendingChanges(pendingChange, restoreVault.getAuthenticator());
        this.addPendingChanges(pendingChange, restoreVault.getFile());
        this.addPendingChanges(pendingChange, restoreVault.getPasswordBreaches());
        this.addPendingChanges(pendingChange, restoreVault.getLoginHistory());
        this.addPendingChanges(pendingChange, restoreVault.getLoginIgnoredBreaches());
        this.addPendingChanges(pendingChange, restoreVault.getDeletedUnknownBreach());
        this.addPendingChanges(pendingChange, restoreVault.getTags());
        this.commitObjects(pendingChange);
    }

    /**
     * Records the device key in a fresh PINData marked as possibly mismatched and caches it, then
     * deletes that key's entry on the key server, retrying once with a new ticket. If the retry
     * also expires, code 2 is broadcast and the exception rethrown. A successful delete clears the
     * mismatch state again.
     */
    public final void storePIN(SecureString newPin) throws PINInCorrectException, IOException, RatingThresholdException, NAGUIDMismatchException, ServerSideException, AccountNotExistException, AuthExpireException {
        PINData newPinData = new PINData();
        newPinData.setDeviceKey(newPin);
        this.savePINData(newPinData);

        try {
            this.deletePINFromNks(newPin);

        } catch (AuthExpireException ex) {
            // Retry with new access token.
            String ticket = this.getAccessTokenOrExpire();
            try {
                NksClient.getInstance().setServiceTicket(ticket);
                this.deletePINFromNks(newPin);

            } catch (AuthExpireException ex2) {
                this.broadcastVaultMessage(2);
                throw ex2;
            }
        }
    }

    /**
     * Loads the cached vault into this.vault and checks its keys decrypt through
     * testEncryptionKey, which also saves them to the keystore. Returns true only then; a missing
     * or unreadable file is logged and gives false.
     */
    public final boolean restoreVaultFromCache() throws InvalidVaultPasswordException, VaultException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException, RatingThresholdException, AuthExpireException {
        ObjectInputStream ois = null;
        LoggingController.log(Level.INFO, this.getClass().getName(), "restoreVaultFromCache", "restoreVaultFromCache()");

        boolean decrypted = false;
        try {
            ois = new SecureObjectInputStream(this.context.openFileInput(this.getDataFileName()));
            this.vault = (Vault)ois.readObject();
            decrypted = this.testEncryptionKey();
            if(!decrypted) {
                this.vault = null;
                LoggingController.log(Level.INFO, this.getClass().getName(), "restoreVaultFromCache", "Cannot decrypt Vault Data!");
                throw new InvalidVaultPasswordException("Cannot decrypt Vault Data!");
            }

            IdscPreference.setUserId(this.vault.getUserId());
            this.vault.correctPropertiesPostDeSerialization();

        } catch (FileNotFoundException ex) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "restoreVaultFromCache", String.format("restoreVaultFromCache(): FileNotFoundException: %s", new Object[]{ex.getMessage()}));
        } catch (StreamCorruptedException ex) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "restoreVaultFromCache", String.format("restoreVaultFromCache(): StreamCorruptedException: %s", new Object[]{ex.getMessage()}));
        } catch (IOException ex) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "restoreVaultFromCache", String.format("restoreVaultFromCache(): IOException: %s", new Object[]{ex.getMessage()}));
        } catch (ClassNotFoundException ex) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "restoreVaultFromCache", String.format("restoreVaultFromCache(): ClassNotFoundException: %s", new Object[]{ex.getMessage()}));
        } catch (IllegalArgumentException ex) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "restoreVaultFromCache", String.format("restoreVaultFromCache(): IllegalArgumentException: %s", new Object[]{ex.getMessage()}));
        } finally {
            if(ois != null) {
                try {
                    ois.close();
                } catch (IOException ex) {
                    LoggingController.log(Level.INFO, this.getClass().getName(), "restoreVaultFromCache", String.format("restoreVaultFromCache(): close persistence file failed: %s", new Object[]{ex.getMessage()}));
                }
            }

        }

        return decrypted;
    }

    /**
     * Deletes the keys saved by saveKeys, so the keystore open path no longer works until they are
     * saved again.
     */
    public final void resetKeyStore() {
        String prefNameData = VaultKeys.getDataPrefName();
        String prefNamePass = VaultKeys.getPasswordPrefName();
        VaultKeys.vaultKeysDeletion(prefNameData, prefNamePass);
    }

    /**
     * Counter kept in configuration that wraps after 49, so it stays in 0..49. Example: 48 becomes
     * 49, and the next call sets 0.
     */
    public final void incrementOxygenCall() {
        int oxygenCal = ConfigurationManager.getInstance().getOxygenCall();
        if(oxygenCal == 49) {
            ConfigurationManager.getInstance().setOxyegenCall(0);
        } else {
            ++oxygenCal;
            ConfigurationManager.getInstance().setOxyegenCall(oxygenCal);
        }
    }
    /**
     * SPOC callback: runs a sync through retryUpdateVault and returns its result. Every exception
     * is logged and gives false; a rejected challenge answer while open stops sync, removes the
     * PIN and broadcasts code 2.
     */
    @Override
    public boolean onMessagePending(String clientId, int revision, int portionSize) {
        LoggingController.log(Level.INFO, this.getClass().getName(), "onMessagePending", String.format("onMessagePending(%s, %d, %d)", new Object[]{clientId, Integer.valueOf(revision), Integer.valueOf(portionSize)}));
        boolean down_sync = false;

        try {
            return this.retryUpdateVault(false);
        } catch (AuthExpireException ex) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "onMessagePending", "401 on down-sync on spoc bump.");
        } catch (VaultNotFoundException ex) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "onMessagePending", "VaultNotFoundException while down-sync on spoc bump.");
        } catch (NAGUIDMismatchException ex) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "onMessagePending", "NAGUIDMismatchException while down-sync on spoc bump.");
        } catch (InvalidVaultPasswordException ex) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "onMessagePending", "InvalidVaultPasswordException while down-sync on spoc bump.");
            // The text matches the exception updateVault throws when the server rejects the
            // challenge answer; changing either side breaks this check.
            if(TextUtils.equals(ex.getMessage(), "Decrypt challenge failed.")){
                if(this.vaultOpen){
                    this.stopSyncThread();
                    try {
                        this.deletePIN();
                    }catch(Exception e){}
                    this.broadcastVaultMessage(2);
                }

            }
        } catch (PINInCorrectException ex) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "onMessagePending", "PINInCorrectException while down-sync on spoc bump.");
        } catch (AccountNotExistException ex) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "onMessagePending", "AccountNotExistException while down-sync on spoc bump.");
        } catch (PINInCorrectAttemptsExceededException ex) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "onMessagePending", "PINInCorrectAttemptsExceededException while down-sync on spoc bump.");
        } catch (Exception ex) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "onMessagePending", "Exception while updating Vault on Spoc callback: " + ex.getMessage());
        }

        return down_sync;
    }

    /**
     * Opens with a password, which getKey later uses to decrypt the vault key and
     * decryptChallenges uses to answer the server.
     */
    @Override
    public void openVault(SecureString vaultPassword) throws InvalidVaultPasswordException, VaultNotFoundException, IOException, VaultException, RatingThresholdException, AuthExpireException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException {
        // The open flag is cleared before the new password is stored, so the vault reads as closed
        // while openVaultFromCacheOrServer runs.
        this.vaultOpen = false;
        this.vaultPassword = vaultPassword;
        this.openVaultFromCacheOrServer();
    }

    @Override
    public void openVaultUsingKeyStore() throws RatingThresholdException, IOException, AuthExpireException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, VaultException, KeyDataException {
        byte[] encryptionKeyBytes, deviceKeyBytes, obfuscationKeyBytes;

        String prefNamedata=VaultKeys.getDataPrefName();

        String prefNamepass = VaultKeys.getPasswordPrefName();
        String key=  "encryptionKey";
        String key1= "obfuscationKey";
        String key2= "challengeKey";
        try{
            encryptionKeyBytes = VaultKeys.decryptKeys(prefNamepass, key, prefNamedata);
            obfuscationKeyBytes = VaultKeys.decryptKeys(prefNamepass, key1, prefNamedata);
            deviceKeyBytes = VaultKeys.decryptKeys(prefNamepass, key2, prefNamedata);
        }catch(KeyDataException ed){
            throw ed;
        }

        SecureBinary encryptionKey = new SecureBinary(encryptionKeyBytes);
        SecureBinary obfuscationKey = new SecureBinary(obfuscationKeyBytes);
        SecureBinary challengeKey = new SecureBinary(deviceKeyBytes);

        deviceKey = challengeKey;
        vaultKey = encryptionKey;
        backupKey = obfuscationKey;
        this.keyCached=true;
        if (restoreCachedVault()){
            // The file is read again here; restoreCachedVault only checked it and took the hint
            // and user id.
            this.vault=hydrateLocalVault();
        } else{
            try {
                this.openVaultFromCacheOrServer();
            } catch (InvalidVaultPasswordException | VaultNotFoundException | PINInCorrectException | PINInCorrectAttemptsExceededException e) {
            }

        }
        if (this.vault == null) {
            throw new AccountNotExistException("Local Vault not found");
        }
        this.startVault();

    }

    @Override
    public void openVaultUsingPin(SecureString PIN) throws RatingThresholdException, PINInCorrectException, IOException, AuthExpireException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException, VaultException {
        if ((this.vault = this.hydrateLocalVault())==null)
            throw new AccountNotExistException("Local Vault not found");
        SecureBinary[] keys= this.getKeysUsingPIN(PIN);


        this.deviceKey=keys[0];
        this.vaultKey=keys[1];
        this.getObfuscationKey(vaultKey);

        // A failure here throws before vaultOpen is set, so the vault stays closed.
        postEkc(PIN,PIN_CRUD_TYPE.SALT_ROTATE);
        IdscPreference.setUserId(this.vault.getUserId());
        this.pin = PIN;
        this.vaultOpen = true;
        this.startVault();

    }
    /**
     * Deletes every file whose name contains the NA GUID, the .dat cache included, and empties the
     * backup preferences; commit writes them synchronously.
     */
    public final void clearVaultCache() {
        String[] files = this.context.getFilesDir().list();
        int i = 0;

        for(int arrayLen = files.length; i < arrayLen; ++i) {
            String fileName = files[i];
            if(fileName.contains(IdscPreference.getNaGuid())) {
                this.context.deleteFile(fileName);
                LoggingController.log(Level.INFO, this.getClass().getName(), "clearCache", "local cache removed.");
            }
        }

        LoggingController.log(Level.INFO, this.getClass().getName(), "clearCache", "Finished removing all Vault cache files.");
        SharedPreferences prefs = this.context.getSharedPreferences("backup.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        preferencesEditor.clear();
        preferencesEditor.commit();
    }

    /**
     * Marks the data as possibly out of step with the key server before storing, so storePinData
     * keeps its salt and key; failures are ignored.
     */
    public final void savePINData(PINData data) {
        try {
            data.setPossibleServerPinDataMismatch(true);
            this.storePinData(data);
        } catch (Exception ex) {
        }

    }

    /**
     * Removes the fingerprint-protected PIN for this account: its key entry and the stored
     * ciphertext and IV. Does nothing when no encrypted PIN is stored.
     */
    public final void clearEncryptedPIN() {
        FingerprintAuthenticator fingerprintAuthenticator = new FingerprintAuthenticator(null);
        String naID = IdscPreference.getNA();
        if(ConfigurationManager.getInstance().getEncryptedPIN(naID + "_encryptedPIN") != null) {
            fingerprintAuthenticator.deleteKey(naID + "_encryptedPIN");
            ConfigurationManager.getInstance().setEncryptedPIN((String)null, naID + "_encryptedPIN");
            ConfigurationManager.getInstance().setEncryptionIV((String)null, naID + "_IV");
        }

    }

    /**
     * Same 0..49 wrap-around as incrementOxygenCall; getAuthCookie counts one call each time it
     * has to build a header.
     */
    public final void incrementSsoCall() {
        int ssoCal = ConfigurationManager.getInstance().getSSOCall();
        if(ssoCal == 49) {
            ConfigurationManager.getInstance().setSSOCall(0);
        } else {
            ++ssoCal;
            ConfigurationManager.getInstance().setSSOCall(ssoCal);
        }
    }

    /**
     * Deletes the key-server entry for the given value; callers pass a device key. Success or a
     * missing account clears the kept mismatch secrets; a NA GUID mismatch broadcasts code 2. Both
     * errors are rethrown.
     */
    public final void deletePINFromNks(SecureString pin) throws PINInCorrectException, IOException, RatingThresholdException, NAGUIDMismatchException, ServerSideException, AccountNotExistException, AuthExpireException {
        try {
            NksClient.getInstance().delete(pin.toString());
            this.clearPinSecrets();

        } catch (NAGUIDMismatchException ex2) {
            this.broadcastVaultMessage(2);
            throw ex2;
        } catch (AccountNotExistException ex3) {
            this.clearPinSecrets();
            throw ex3;
        }
    }

    /**
     * Values containing "DatastoreToken" are sent as the session cookie; anything else, such as
     * the bearer header from getAuthHeader, as the auth token.
     */
    public final void setAuthCredential(String token) {
        if (token.contains("DatastoreToken")) {
            session.setAuthCookie(token);
        } else {
            session.setAuthToken(token);
        }
    }

    /**
     * Replaces the vault's items with a backup: a DELETE_ALL object of each type is queued for
     * deletion, then every backup item is queued as new, each through its own commit. Errors while
     * queueing the deletes are ignored, so the items are still added.
     */
    @Override
    public void replaceBackup(Vault vault) {
        try {
            // delete all existing objects of every type
            SecureBinary idscObfuscationKey = idscClient.getKey();
            SecureBinary aesClearKey = idscClient.getObfuscationKey(idscObfuscationKey);

            deleteObject(new Login.LoginBuilder(idscObfuscationKey, aesClearKey).setGuid("DELETE_ALL").build());
            deleteObject(new Identity.IdentityBuilder(idscObfuscationKey, aesClearKey).setGuid("DELETE_ALL").build());
            deleteObject(new Address.AddressBuilder(idscObfuscationKey, aesClearKey).setGuid("DELETE_ALL").build());
            deleteObject(new Note.NoteBuilder(idscObfuscationKey, aesClearKey).setGuid("DELETE_ALL").build());
            deleteObject(new CreditCard.CreditCardBuilder(idscObfuscationKey, aesClearKey).setGuid("DELETE_ALL").build());
            deleteObject(new BankAccount.BankAccountBuilder(idscObfuscationKey, aesClearKey).setGuid("DELETE_ALL").build());
            deleteObject(new AssociatedUrl.AssociatedUrlBuilder(idscObfuscationKey, aesClearKey).setGuid("DELETE_ALL").build());
            deleteObject(new Authenticator.AuthenticatorBuilder(idscObfuscationKey, aesClearKey).setGuid("DELETE_ALL").build());
            deleteObject(new File.FileBuilder(idscObfuscationKey, aesClearKey).setGuid("DELETE_ALL").build());
            deleteObject(new PasswordBreaches.PasswordBreachesBuilder(idscObfuscationKey, aesClearKey).setGuid("DELETE_ALL").build());
            deleteObject(new LoginHistory.LoginHistoryBuilder(idscObfuscationKey, aesClearKey).setGuid("DELETE_ALL").build());
            deleteObject(new LoginIgnoredBreaches.LoginIgnoredBreachesBuilder(idscObfuscationKey, aesClearKey).setGuid("DELETE_ALL").build());

            deleteObject(new DeletedUnknownBreach.DeletedUnknownBreachBuilder(idscObfuscationKey, aesClearKey).setGuid("DELETE_ALL").build());
        } catch (Exception e) {
            // failures while deleting are ignored
        }
        createObjects(vault.getLogins());
        createObjects(vault.getAddresses());
        createObjects(vault.getNotes());
        createObjects(vault.getIdentities());
        createObjects(vault.getCreditCards());
        createObjects(vault.getBankAccounts());
        createObjects(vault.getAssociatedUrl());
        createObjects(vault.getAuthenticator());
        createObjects(vault.getFile());
        createObjects(vault.getDeletedUnknownBreach());
        createObjects(vault.getPasswordBreaches());
        createObjects(vault.getLoginHistory());
        createObjects(vault.getLoginIgnoredBreaches());
    }

    /**
     * Deletes all nodes, clears the server data store, then the local cache. Returns false,
     * leaving local data as it is, if either request fails.
     */
    @Override
    public boolean resetVault() throws VaultException, RatingThresholdException, IOException, AuthExpireException {
        initOxygenClient();
        long entityId = IdscPreference.getUserId();

        LoggingController.log(
            Level.SEVERE,
            this.getClass().getName(),
            "resetVault",
            "This method should not be called!!");

        incrementOxygenCall();
        ApiResult<DataStore.PutPBagMultiResponse> apiResult = apiClient.putNodes(entityId,
                VaultNodes.buildDeleteAllNodeList());
        if (apiResult == null || !apiResult.getSuccess()) {
            return false;
        }
        incrementOxygenCall();
        ApiResult<Object> apiResult2 = apiClient.clearServerDataStore(entityId);
        if (apiResult2 == null || !apiResult2.getSuccess()) {
            return false;
        }
        clearCache(IdscPreference.getNaGuid());
        return true;
    }

    @Override
    public boolean resetVaultPassword(
            SecureString currentPassword,
            String newPassword,
            SecureString recoveryCode,
            SecureString deviceSecretKey,
            byte[] decryptedChallenge)
        throws VaultPwdResetNo401Exception,
            VaultPwdResetDecryptedChallengeException,
            VaultPwdResetChallengeNotBuiltException,
            VaultPwdResetSolveChallengeException,
            IOException,
            AuthExpireException,
            VaultException,
            RatingThresholdException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException,
            InvalidKeyException,
            InvalidVaultPasswordException,
            NoSuchProviderException {
        if (currentPassword == null || newPassword == null) {
            return false;
        }
        initOxygenClient();
        String naguid = IdscPreference.getNA();

        if (naguid.length() == 0) {
            LoggingController.log(
                Level.INFO,
                this.getClass().getName(),
                "resetVaultPassword",
                "Norton account is not set.");
            throw new IllegalStateException("Norton account is not set.");
        }

        try {
            ApiResult<Accounts.EncryptionKey> apiResult = apiClient.getEncryptionKey(
                    String.valueOf(IdscPreference.getUserId()));
            if (apiResult == null || !apiResult.getSuccess()) {
                LoggingController.log(
                    Level.INFO,
                    this.getClass().getName(),
                    "resetVaultPassword",
                    "Get user encryption key failed");
                throw new VaultException("Get user encryption key failed" + naguid);
            }
            long userId = apiResult.getPayload().getEntityId();
            incrementOxygenCall();
            Vault kVault = new Vault();
            try {
                kVault.init(currentPassword, newPassword);
            } catch (Exception exception) {
                LoggingController.log(
                        Level.INFO,
                        this.getClass().getName(),
                        "resetVaultPassword",
                        "init vault exception: " + exception.getMessage());
            }
            // The first write sends a one-byte zero as decrypted challenge; the real answer
            // replaces it after the server replies.
            byte[] decryptedChallengeInner = new byte[1];
            decryptedChallengeInner[0] = 0;
            byte[] cr = decryptedChallengeInner;

            // 32 fresh random bytes per reset. They are sent in clear as the public key and,
            // through aesEncryptChallenge, as the private key field.
            SecureRandom sr = new SecureRandom();
            byte[] bytes = new byte[32];
            sr.nextBytes(bytes);
            byte[] decryptedPublicKey = bytes;
            byte[] publicKey = aesEncryptChallenge(kVault, decryptedPublicKey, currentPassword);

            SecureBinary idscUser = new SecureBinary(recoveryCode);
            SecureBinary idscObfuscation = new SecureBinary(deviceSecretKey);
            final int APP_ID = 32;
            byte[] nvaultKeyBinary = kVault.encryptEncryptionKey(idscUser, currentPassword);
            byte[] nidscObsKeyBinary = kVault.encryptObfuscationKey(idscObfuscation, idscUser);
            DataStoreV2.Challenge challenge;
            DataStoreV2.Challenge.Builder challengeBuilder
                    = DataStoreV2.Challenge.newBuilder();
            challengeBuilder = challengeBuilder.setAppId(APP_ID);
            challengeBuilder = challengeBuilder.setSessionId(System.currentTimeMillis());

            // The entity id is set only for a non-zero user id.
            if (userId != 0) {
                challengeBuilder = challengeBuilder.setEntityId(String.valueOf(userId));
            }
            challengeBuilder = challengeBuilder.setDecryptedChallenge(ByteString.copyFrom(cr));
            if (kVault.getChallengeSalt() != null) {
                challengeBuilder = challengeBuilder.setSalt(
                        ByteString.copyFrom(kVault.getChallengeSalt()));
            }
            if (publicKey != null) {
                challengeBuilder = challengeBuilder.setPrivateKey(ByteString.copyFrom(publicKey));
            }
            challengeBuilder = challengeBuilder.setPublicKey(ByteString.copyFrom(decryptedPublicKey));
            challenge = challengeBuilder.build();
            // The challenge travels Base64- and URL-encoded in a header, which is set before the
            // session is initialised.
            String cs = URLEncoder.encode(Base642.encode(challenge.toByteArray()), "UTF-8");

            // Login with RegToken
            this.session.setAuthCookie("RegistrationToken=" + apiClient.getToken());
            this.session.setUpdateChallengeHeaderString(cs);
            this.datastoreClient.initializeSession(this.session);

            // Write vault data

            OxygenResponse<DataStoreV2.NodeList> dataStoreResponse = this.datastoreClient.write(String.valueOf(userId), VaultNodes
                            .createValueNodeListWithKeys(kVault, nvaultKeyBinary, nidscObsKeyBinary));

            // A reply without challenges leaves cr null, which leads to one retry with fresh
            // credentials below.
            DataStoreV2.ChallengeList challengeList = dataStoreResponse.getChallengeList();
            DataStoreV2.Challenge responseChallenge = null;
            if (challengeList != null) {
                responseChallenge = challengeList.getChallenges(0);
            }
            if (responseChallenge != null) {
                cr = responseChallenge.getClientData().toByteArray();
            } else {
                cr = null;
            }

            // 503 is checked before a missing challenge, so rate limiting is reported as such.
            if (dataStoreResponse.getCode() == 503) {
                // Rate-limit
                apiClient.reportError("updatechallenge/ratelimit", dataStoreResponse.getCode());
                throw new RatingThresholdException("Rate-limit caused VaultPwdResetNo401Exception");
            }

            // Second attempt: the registration cookie is dropped and the normal credential is
            // used.
            if (cr == null) {
                this.session.setAuthCookie(null);
                apiClient.reportError("updatechallenge", dataStoreResponse.getCode());

                setAuthCredential(getAuthCookie());
                this.datastoreClient.initializeSession(this.session);

                dataStoreResponse = this.datastoreClient.write(String.valueOf(userId), VaultNodes
                        .createValueNodeListWithKeys(kVault, nvaultKeyBinary, nidscObsKeyBinary));

                if (dataStoreResponse != null) {
                    challengeList = dataStoreResponse.getChallengeList();
                    if (challengeList != null) {
                        responseChallenge = challengeList.getChallenges(0);
                        if (responseChallenge != null) {
                            cr = responseChallenge.getClientData().toByteArray();
                        }
                    }
                    if (dataStoreResponse.getCode() == 503) {
                        // Rate-limit
                        apiClient.reportError("updatechallenge/2/ratelimit", dataStoreResponse.getCode());
                        throw new RatingThresholdException("Rate-limit caused VaultPwdResetNo401Exception");
                    }
                    if (cr == null) {
                        apiClient.reportError("updatechallenge/2/nochallenge", dataStoreResponse.getCode());
                        broadcastVaultMessage(5);
                        throw new AuthExpireException("Oxygen server access session expired caused VaultPwdResetNo401Exception : Response Code - " + String.valueOf(dataStoreResponse.getCode()));
                    }
                }
            }

            byte[] scDecryptedChallenge = decryptedChallenge;

            // decryptedChallenge is the AES key; the server's client data is IV + ciphertext as
            // decryptAes expects.
            cr = decryptAes(scDecryptedChallenge, cr);

            if (cr == null) {
                throw new VaultPwdResetDecryptedChallengeException("VaultPwdReset Decrypted Challenge Exception");
            }

            challengeBuilder = challengeBuilder.setDecryptedChallenge(ByteString.copyFrom(cr));
            // The session id of the server's challenge replaces the local timestamp in the answer.
            challengeBuilder = challengeBuilder.setSessionId(dataStoreResponse.getChallengeList().getChallenges(0).getSessionId());
            challenge = challengeBuilder.build();

            if (challenge == null) {
                throw new VaultPwdResetChallengeNotBuiltException("VaultPwdReset Challenge Not Built Exception");
            }
            cs = URLEncoder.encode(Base642.encode(challenge.toByteArray()), "UTF-8");
            this.session.setUpdateChallengeHeaderString(cs);

            // The encrypted random key goes in as challenge private key and the plain one as
            // device key; newPassword is passed as the hint and currentPassword as the new
            // password, in the same roles as kVault.init received them.
            return solveChallengeAndChangePassword(kVault, nvaultKeyBinary, nidscObsKeyBinary, publicKey,
                    decryptedPublicKey, newPassword, currentPassword, String.valueOf(userId));

        } catch (IOException e) {
            if (IdsafeUtils.isAuthChallengeMissing(e)) {
                LoggingController.log(
                    Level.INFO,
                    this.getClass().getName(),
                    "resetVaultPassword",
                    "Login expired! Require user to re-login");
                handleAuthExpired();
            }
            throw e;
        }
        catch (VaultException | RatingThresholdException | NoSuchAlgorithmException |
            NoSuchPaddingException | InvalidAlgorithmParameterException |
            IllegalBlockSizeException | BadPaddingException | InvalidKeyException |
            InvalidVaultPasswordException | NoSuchProviderException e) {
            LoggingController.log(
                Level.INFO,
                this.getClass().getName(),
                "resetVaultPassword",
                e.getMessage());
            throw e;
        }
        catch (AuthExpireException e) {
            handleAuthExpired();
            LoggingController.log(
                Level.INFO,
                this.getClass().getName(),
                "resetVaultPassword",
                e.getMessage());
            throw e;
        }
        finally {
            // Cleared in every case, so later requests do not carry the challenge header.
            this.session.setUpdateChallengeHeaderString(null);
        }
    }

    /**
     * Sync thread loop: while running, it uploads pending changes when there are any, otherwise
     * waits on keyLock until a commit or stopSyncThread notifies it. Each round makes at most two
     * tries, each a full download followed by submitPendingChanges. Known sync errors stop the
     * thread; other exceptions wait and retry with a doubling delay capped at the configured
     * maximum.
     */
    @Override
    public void run() {
        LoggingController.log(
            Level.INFO,
            this.getClass().getName(),
            "run",
            "SyncThread started.");
        int retry;
        int sleepInterval;
        int delay = 0;
        int i;
        while (running) {
            if ((super.vault != null) && super.vault.hasPendingChanges()) {
                i = 0;
                delay =  IdscProperties.getSpocRetryDelay();
                // At most two tries per round; a stop request ends the round early.
                while ((i < 2) && running) {
                    retry = i + 1;

                    VaultSyncWatcher.INSTANCE
                        .sendEvent(VaultSyncWatcher.VaultStatusEnum.STARTED_ONLINE_SYNC, null);
                    try {
                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            "Try to sync down newest Vault data on server first");

                        VaultSyncWatcher.INSTANCE
                                .sendEvent(VaultSyncWatcher.VaultStatusEnum.STARTED_DOWN_SYNC, null);
                        // Downloading first merges server changes before local ones are sent.
                        forceSync();
                        VaultSyncWatcher.INSTANCE
                                .sendEvent(VaultSyncWatcher.VaultStatusEnum.COMPLETED_DOWN_SYNC, null);

                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            String.format("%d time try submit change(s).", retry));

                        List<IdscObject> cachedPendingChanges = super.vault.getPendingChanges();
                        VaultSyncWatcher.INSTANCE
                                .sendEvent(VaultSyncWatcher.VaultStatusEnum.STARTED_UP_SYNC, null);
                        boolean isOk = submitPendingChanges(cachedPendingChanges);
                        // The same list that was sent is removed, with the upload result passed
                        // along.
                        super.vault.removePendingChanges(cachedPendingChanges, isOk);

                        cacheVault();

                        // A rejected upload (a status other than 401, 503 or 5xx) broadcasts code
                        // 1 with the ids of every object sent and ends the round.
                        if (!isOk) {
                            ArrayList<String> nguidConflictList = new ArrayList<String>();
                            for (IdscObject entity: cachedPendingChanges) {
                                String nguid = entity.getId();
                                nguidConflictList.add(nguid);
                            }
                            broadcastVaultMessageList(1, nguidConflictList);
                            break;

                        } else {
                            VaultSyncWatcher.INSTANCE
                                    .sendEvent(VaultSyncWatcher.VaultStatusEnum.COMPLETED_UP_SYNC, null);
                            break;
                        }
                    }
                    catch (AuthExpireException e) {
                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            "401 while submitting pending changes.");

                        // stopSyncThread clears running, so both loops end after this try.
                        stopSyncThread();
                    }
                    catch (VaultNotFoundException e) {
                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            "VaultNotFoundException while submitting pending changes.");

                        stopSyncThread();
                    }
                    catch (NAGUIDMismatchException e) {
                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            "NAGUIDMismatchException while submitting pending changes.");

                        stopSyncThread();
                    }
                    catch (InvalidVaultPasswordException e) {
                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            "InvalidVaultPasswordException while submitting pending changes.");

                        stopSyncThread();
                    }
                    catch (PINInCorrectException e) {
                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            "PINInCorrectException while submitting pending changes.");

                        stopSyncThread();
                    }
                    catch (AccountNotExistException e) {
                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            "AccountNotExistException while submitting pending changes.");

                        stopSyncThread();
                    }
                    catch (PINInCorrectAttemptsExceededException e) {
                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            "PINInCorrectAttemptsExceededException while submitting pending changes.");

                        stopSyncThread();
                    }
                    catch (RatingThresholdException e) {
                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            "RatingThresholdException while submitting pending changes.");

                        stopSyncThread();
                    }
                    catch(Exception e) {
                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            "Excpetion while submitting pending changes: " + e.getMessage() + "Will retry after " + delay / 1000 + " seconds");

                        try {
                            VaultSyncWatcher.INSTANCE.sendEvent(VaultSyncWatcher.VaultStatusEnum.WAITING_FOR_RETRY_UP_SYNC, new VaultSyncError("Exception while submitting pending changes: Will retry after " + delay / 1000 + " seconds"));
                            // Example with a base delay of 2000 ms and a maximum of 8000: the
                            // first failure waits 2000 and sets 4000, the second waits 4000; the
                            // next round starts again from the base delay.
                            Thread.sleep(delay);
                            sleepInterval = delay * 2;
                            if (sleepInterval > IdscProperties.getSpocMaxRetryDelay()) {
                                sleepInterval = IdscProperties.getSpocMaxRetryDelay();
                            }
                            delay = sleepInterval;
                        }
                        catch (InterruptedException ie) {
                            LoggingController.log(
                                Level.INFO,
                                this.getClass().getName(),
                                "run",
                                "SyncThread was interrupted while waiting.");
                        }
                    }
                    i = retry;
                }
            } else {
                try {
                    LoggingController.log(
                        Level.INFO,
                        this.getClass().getName(),
                        "run",
                        "These is nothing to sync, try blocking SyncThread.");

                    synchronized (keyLock) {
                        // wait returns on notify or a spurious wake-up; the outer loop rechecks
                        // running and pending changes either way.
                        keyLock.wait();
                    }
                }
                catch (InterruptedException e) {
                    LoggingController.log(
                        Level.INFO,
                        this.getClass().getName(),
                        "run",
                        "SyncThread was interrupted while waiting.");
                }
            }
        }
        LoggingController.log(
            Level.INFO,
            this.getClass().getName(),
            "run",
            "SyncThread stopped!");
    }

    /**
     * Unregister device information to SPOC.
     */
    public final void disableSpoc() {
        // spocClient is null when SPOC was never started or already disabled, so repeat calls do
        // nothing.
        synchronized (cacheLock) {
            if (spocClient != null) {
                LoggingController.log(
                    Level.INFO,
                    this.getClass().getName(),
                    "disableSpoc",
                    "disableSpoc()");

                spocClient.unregister(this, 2, Long.toString(IdscPreference.getUserId()));

                spocClient = null;
            }
        }
    }

    /**
     * Loads the cached vault into this.vault without checking its keys; errors leave vault
     * unchanged.
     */
    public final void setVaultFromCache() {
        if (!hasCache()) {
            return;
        }

        ObjectInputStream input = null;
        try {
            String persistenceFile = getDataFileName();
            input = new SecureObjectInputStream(this.context.openFileInput(persistenceFile));
            vault = (Vault) input.readObject();
        } catch (Exception e) {
            LoggingController.logWithHeader(Level.SEVERE, getClass().getName(), "getObfuscationKey : setVault",
                    "User has a local cached Vault.", true);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LoggingController.log(Level.INFO, getClass().getName(), "getObfuscationKey : setVault",
                            String.format("close persistence file exception: %s", e.getMessage()));
                }
            }
        }
    }

    @Override
    public void setEmptyAuthCookie() {
        session.setAuthCookie(null);
        session.setETag(null);
    }

    /**
     * Registers for SPOC push messages, which arrive in onMessagePending, once while the vault is
     * open and a user id is known; a user id of -1 starts nothing. Registration resets
     * attemptCount.
     */
    public final void startSpoc() {
        if (!this.vaultOpen) {
            LoggingController.log(Level.INFO, getClass().getName(), "enableSpoc", "enableSpoc()");
            return;
        }
        if (this.vault == null) {
            return;
        }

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

    /**
     * Writes the new nodes under the answered challenge header that resetVaultPassword set; a 401
     * gets one retry with fresh credentials. Only a final 200 applies the new keys, salts, hint,
     * profile and challenge data to this.vault and the password to this client, stores the
     * challenge key in the keystore, caches the vault and posts the PIN again. this.vault must be
     * loaded.
     */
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
            // 503 is checked before the cookie is cleared, so rate limiting leaves the session
            // cookie in place.
            if (responseCode != 200 && responseCode != 206) {
                if (responseCode == 503) {
                    apiClient.reportError("vaultpasswordupdate/2/ratelimit", responseCode);
                    throw new RatingThresholdException(
                            "Rate-limit caused VaultPwdResetSolveChallengeException");
                }
                session.setAuthCookie(null);
                apiClient.reportError("vaultpasswordupdate", responseCode);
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

            // A 206 also fails here, so only a full 200 changes local state.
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
                // memory, and cacheVault and preservePin do not run.
                if (!VaultKeys.encryptAndStoreKeys((deviceKey), VaultKeys.getPasswordPrefName(), "challengeKey",
                        dataPrefName)) {
                    LoggingController.log(Level.INFO, getClass().getName(), "Failed to", "Encrypt and Save password");

                    return false;
                }

                // Stored as a copy, independent of the caller's array.
                this.deviceKey = new SecureBinary(deviceKey.clone());

                copyContentsTo(this.vault);
                cacheVault();
                // preservePin posts the PIN entry again; if that fails it switches PIN login off
                // rather than failing the password change.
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

    /**
     * Encrypts privKey with the key aesDecryptChallenge derives: account value, fixed parts and
     * password through PBKDF2 with the vault's challenge salt and iteration count, then AES/CBC
     * without padding under the vault's challenge IV. A missing IV, salt or legacy NA throws
     * IllegalStateException unconverted; crypto errors become VaultException. privKey must be
     * whole 16-byte blocks, such as 32 bytes.
     */
    public byte[] aesEncryptChallenge(Vault tempVault, byte[] privKey, SecureString password) throws VaultException {
        try {
            byte[] iv = tempVault.getChallengeIV();
            byte[] salt = tempVault.getChallengeSalt();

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

            SecureString key1 = new SecureString("lk;jasdf57D,SF89"); // the key parts aesDecryptChallenge reads with
            SecureString key2 = new SecureString("9834Jfd.dfk");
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
            // password, then key2. Any change in order gives a different key, and the existing
            // challenge can no longer be read back.
            passwd.append(key1);
            passwd.append(password);

            passwd.append(key2);
            hashKey = Vault.PBKDF2(passwd, 32, salt, tempVault.getChallengePBKDF2Iteration()).access();
            SecretKeySpec keySpec = new SecretKeySpec(hashKey, "AES");
            IvParameterSpec parameterSpec = new IvParameterSpec(iv);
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

    /**
     * Starts at most one sync thread: a live thread, a closed vault, no vault or user id -1 make
     * it return. running is set before start so run does not exit at once.
     */
    public final void startSyncThread() {
        if (this.syncThread != null && this.syncThread.isAlive()) {
            return;
        }

        if (!this.vaultOpen) {
            return;
        }

        if (this.vault == null) {
            return;
        }

        if (-1 != this.vault.getUserId()) {
            this.running = true;
            this.syncThread = new Thread(this, "SyncThread");
            this.syncThread.start();
        }
    }

    @Override
    public boolean updateObject(IdscObject obj) {
        obj.setStatus(VaultObjectStatus.UPDATED);
        LoggingController
                .log(Level.INFO, getClass().getName(), "updateObject", "updating existing vault/login object");
        return commitObject(obj);
    }

    /**
     * Change-list form of readChallengeFromNodes: reads challengeIV and challengeSalt (each
     * through Vault.extractValueFromCRCSignature), version and hint from bag "/32", and the
     * private key from bag "/32/Challenge", into both challengeContext and tempVault. A missing IV
     * or salt falls back to tempVault's and otherwise throws VaultException.
     */
    public final void readChallengeFromChangeList(Vault tempVault, DataStore.GetChangeListResponse2 resp, String debTag,
            ChallengeContext challengeContext) throws VaultException {
        String path;
        for (final DataStore.ReadPBagResponse bag : resp.getBagsList()) {
            path = bag.getAttributes().getPath();
            LoggingController.log(Level.INFO, getClass().getName(), debTag, String.format("  path=%s", path));
            if (path.equalsIgnoreCase("/32")) {

                for (final DataStore.Property prop : bag.getPropertiesList()) {

                    if (prop.getName().equalsIgnoreCase("challengeIV")) {
                        //get initVector
                        challengeContext.challengeBytes = Vault
                                .extractValueFromCRCSignature(prop.getDataBinary().toByteArray());
                        tempVault.setChallengeIV(challengeContext.challengeBytes);
                    } else if (prop.getName().equalsIgnoreCase("challengeSalt")) {
                        // get salt
                        challengeContext.challengeSalt = Vault
                                .extractValueFromCRCSignature(prop.getDataBinary().toByteArray());
                        tempVault.setChallengeSalt(challengeContext.challengeSalt);
                    } else if (prop.getName().equalsIgnoreCase("Version")) {
                        tempVault.setProfileVersion(prop.getDataUint32());
                    } else if (prop.getName().equalsIgnoreCase("{8CFB92F1-A13C-41b6-95D3-8C08390160C9}")) {
                        tempVault.setPasswordHint(prop.getDataString());
                    }
                }

            }

            if (path.equalsIgnoreCase("/32/Challenge")) {

                for (final DataStore.Property prop : bag.getPropertiesList()) {
                    if (prop.getName().equalsIgnoreCase("privateKey")) {
                        challengeContext.challengePrivateKey = prop.getDataBinary().toByteArray();
                        tempVault.setChallengePrivateKey(new SecureBinary(prop.getDataBinary().toByteArray()));
                        LoggingController.log(Level.INFO, getClass().getName(), debTag, " Got privateKey");
                    }
                }
                // Bags after "/32/Challenge" are not read, so "/32" must come before it in the
                // list to be seen.
                break;
            }
        }

        // These fallbacks and null checks run once, after the bags have been read, so a bag
        // listed before "/32" does not stop "/32" from being read.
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
    }

    /**
     * Acts only while running: clears the flag, shuts the sync executor down, which
     * retryUpdateVault later rebuilds, and wakes the thread from its keyLock wait so it can exit.
     * A thread sleeping in a retry delay leaves after the sleep.
     */
    public final void stopSyncThread() {
        if (this.running) {
            LoggingController.log(Level.INFO, getClass().getName(), "stopSyncThread", "stopSyncThread(): SyncThread "
                    + "will stop soon.");
            this.running = false;
            this.executor.shutdown();
            synchronized (this.keyLock) {
                this.keyLock.notify();
            }
        }
    }

    /**
     * Accepts the password only if it decrypts to the current vault key, in which case it becomes
     * vaultPassword.
     */
    @Override
    public boolean validateVaultPassword(SecureString password) throws VaultException, InvalidVaultPasswordException {
        try {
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

    /**
     * Reads IV, salt, version and hint from the "/32" node, with the same fallbacks and checks as
     * readChallengeFromChangeList, then the private key from the response's challenge list, the
     * last challenge winning. Both challengeContext and tempVault are updated.
     */
    public final void readChallengeFromNodes(Vault tempVault, final OxygenResponse<DataStoreV2.NodeList> resp, String debTag,
                                        ChallengeContext challengeContext) throws VaultException {
        String path;
        for (final DataStoreV2.Node node : resp.getBody().getNodesList()) {
            path = node.getPath();
            LoggingController.log(Level.INFO, getClass().getName(), debTag, String.format("  path=%s", path));
            if (path.equalsIgnoreCase("/32")) {

                for (final DataStoreV2.Value value : node.getValuesList()) {

                    if (value.getName().equalsIgnoreCase("challengeIV")) {
                        //get initVector
                        challengeContext.challengeBytes = Vault
                                .extractValueFromCRCSignature(value.getDataBinary().toByteArray());
                        tempVault.setChallengeIV(challengeContext.challengeBytes);
                    } else if (value.getName().equalsIgnoreCase("challengeSalt")) {
                        // get salt
                        challengeContext.challengeSalt = Vault
                                .extractValueFromCRCSignature(value.getDataBinary().toByteArray());
                        tempVault.setChallengeSalt(challengeContext.challengeSalt);
                    } else if (value.getName().equalsIgnoreCase("Version")) {
                        tempVault.setProfileVersion(value.getDataUint32());
                    } else if (value.getName().equalsIgnoreCase("{8CFB92F1-A13C-41b6-95D3-8C08390160C9}")) {
                        tempVault.setPasswordHint(value.getDataString());
                    }
                }

            }
        }
        // As in readChallengeFromChangeList, the fallbacks and checks run once, after every node
        // has been read, so node order does not matter.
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

        // The private key is read only after the IV and salt checks passed.
        if ((null != resp.getChallengeList()) && (null != resp.getChallengeList().getChallengesList())) {
            for (final DataStoreV2.Challenge challenge : resp.getChallengeList().getChallengesList()) {
                challengeContext.challengePrivateKey = challenge.getPrivateKey().toByteArray();
                tempVault.setChallengePrivateKey(new SecureBinary(challenge.getPrivateKey().toByteArray()));
            }
        }
    }

    public final synchronized void saveKeys() {
        if (!Utils.isMarshMallowAndAbove()) {
            return;
        }
        // Legacy key sets are removed first; the current set below is written when missing.
        VaultKeys.deleteVaultKeys();
        //biometrics are required
        if (!(Utils.isPieAndAbove() || (BiometricUtils.isFingerprintSupported(context) && BiometricUtils.isFingerprintAvailable(context)) || !Utils.isMarshMallowAndAbove())) {
            // Example: a device below Pie without a usable fingerprint sensor returns here; a Pie
            // device continues whether or not it has one.
            return;
        }
        //if they exist don't recreate
        String prefName = VaultKeys.getDataPrefName();
        String keyStoreAlias = VaultKeys.getPasswordPrefName();
        if (VaultKeys.vaultKeysExist(prefName, keyStoreAlias)){
            return ;
        }
        try {
            // getKey may need the key server on the PIN path; any failure only skips storing this
            // key.
            SecureBinary encryptionKey = getObfuscationKey(getKey());
            if (null != encryptionKey) {
                VaultKeys.encryptAndStoreKeys(encryptionKey.access(), keyStoreAlias, "obfuscationKey", prefName);
                encryptionKey.release();
            }
        } catch (VaultException | InvalidVaultPasswordException | PINInCorrectException | NAGUIDMismatchException |
                AccountNotExistException | ServerSideException | PINInCorrectAttemptsExceededException |
                RatingThresholdException | IOException | AuthExpireException e) {
        }
        if (null != vaultKey) {
            VaultKeys.encryptAndStoreKeys(vaultKey.access(), keyStoreAlias, "encryptionKey", prefName);
            vaultKey.release();
        }
        // With a PIN the challenge key comes from the key server, otherwise from the password
        // through ensureChallengeKey.
        if (null == deviceKey) {
            try {
                if (null != pin) {
                    deviceKey = getChallengeKeyUsingPIN(pin);
                } else {
                    ensureChallengeKey();
                }
            } catch (InvalidKeyException | RatingThresholdException | PINInCorrectException |
                    IOException | AuthExpireException | NAGUIDMismatchException |
                    AccountNotExistException | ServerSideException | InvalidVaultPasswordException |
                    PINInCorrectAttemptsExceededException | VaultException e) {
            }
        }
        if (null != deviceKey) {
            VaultKeys.encryptAndStoreKeys(deviceKey.access(), keyStoreAlias, "challengeKey", prefName);
            deviceKey.release();
        }
    }

    /**
     * Prefers a cached session cookie; otherwise counts an SSO call and builds a bearer header,
     * which ends the session and throws when no access token is stored.
     */
    public final String getAuthCookie() throws IOException, RatingThresholdException, AuthExpireException {
        if (null != session) {
            String cookie = session.getAuthCookie();
            if (null != cookie) {
                return cookie;
            }
        }
        incrementSsoCall();
        return getAuthHeader();
    }

    /**
     * Uploads the changes as one node-list write. Returns false without a request when closed,
     * with no vault or with user id -1, and false for a null response or a non-401 4xx; throws
     * AuthExpireException on 401, RatingThresholdException on 503 and IOException on other 5xx.
     * Success resets attemptCount. Each failure also raises a sync event.
     */
    public boolean submitPendingChanges(List<IdscObject> changes)
            throws VaultException, RatingThresholdException, IOException,
                    AuthExpireException {
        if (!vaultOpen) {
            String message = "Vault is not open.";
            LoggingController.log(Level.INFO, getClass().getName(), "submitPendingChanges", " Vault is not open.");
            VaultSyncWatcher.INSTANCE.sendEvent(VaultSyncWatcher.VaultStatusEnum.FAILED_UP_SYNC, new VaultSyncError(message));
            return false;
        }

        if (null == vault) {
            String message = "Vault data is null";
            LoggingController.log(Level.INFO, getClass().getName(), "submitPendingChanges", " Vault data is null");
            VaultSyncWatcher.INSTANCE.sendEvent(VaultSyncWatcher.VaultStatusEnum.FAILED_UP_SYNC, new VaultSyncError(message));
            return false;
        }

        long id = vault.getUserId();

        String userId;
        if (-1L == id) {
            String message = "user id is not specific.";
            LoggingController.log(Level.INFO, getClass().getName(), "submitPendingChanges", message);
            VaultSyncWatcher.INSTANCE.sendEvent(VaultSyncWatcher.VaultStatusEnum.FAILED_UP_SYNC, new VaultSyncError("User id is not specific."));
            return false;
        } else {
            userId = String.valueOf(id);
        }

        initOxygenClient();
        // The value may be a cached cookie, but it is set here as the auth token.
        session.setAuthToken(getAuthCookie());
        datastoreClient.initializeSession(session);
        incrementOxygenCall();
        OxygenResponse response = datastoreClient.write(userId, VaultNodes.toNodeList(changes));
        if (response == null) {
            String message = "submitPendingChanges(): response is null";
            LoggingController.log(Level.INFO, getClass().getName(), "submitPendingChanges", message);
            VaultSyncWatcher.INSTANCE.sendEvent(VaultSyncWatcher.VaultStatusEnum.FAILED_UP_SYNC, new VaultSyncError("Response is null"));
            return false;
        }
        // verify response is successful
        if (response.getCode() != 200 && response.getCode() != 206) {
            // The cached cookie is cleared on any code other than 200 or 206, so the next
            // getAuthCookie goes back to SSO.
            session.setAuthCookie(null);
            int responseCode = response.getCode();
            LoggingController.log(
                    Level.INFO,
                    getClass().getName(),
                    "submitPendingChanges",
                    String.format(
                            "submitPendingChanges(): request failed, status: %d",
                            responseCode));
            apiClient.reportError("putNode", responseCode);
            if (responseCode == 401) {
                String msg = "Auth Expired";
                VaultSyncWatcher.INSTANCE.sendEvent(VaultSyncWatcher.VaultStatusEnum.FAILED_UP_SYNC, new VaultSyncError(msg, Integer.valueOf(responseCode)));
                throw new AuthExpireException(
                        "Oxygen server access session expired. Please re-login.");
            } else if (responseCode == 503) {
                String msg = "Oxygen server has been rate-limited. Please try again in an hour.";
                VaultSyncWatcher.INSTANCE.sendEvent(VaultSyncWatcher.VaultStatusEnum.FAILED_UP_SYNC, new VaultSyncError(msg, Integer.valueOf(responseCode)));
                throw new RatingThresholdException(msg);
            } else if (responseCode >= 500) {
                String msg = "Server Error: " + responseCode;
                VaultSyncWatcher.INSTANCE.sendEvent(VaultSyncWatcher.VaultStatusEnum.FAILED_UP_SYNC, new VaultSyncError(msg, Integer.valueOf(responseCode), response.getRequestId(), response.getSchemaError()));
                throw new IOException(msg);
            } else {
                String msg = "Server returned error: " + responseCode;
                VaultSyncWatcher.INSTANCE.sendEvent(VaultSyncWatcher.VaultStatusEnum.FAILED_UP_SYNC, new VaultSyncError(msg, Integer.valueOf(responseCode), response.getRequestId(), response.getSchemaError()));
                return false;
            }
        } else if (response.getCode() == 200 || response.getCode() == 206) {
            // success or partial update
            attemptCount = 0;
        }
        return true;
    }

    /**
     * The cache is per account: <NA GUID>.dat in the app files directory.
     */
    public final String getDataFileName() {
        return IdscPreference.getNaGuid() + ".dat";
    }

    public final boolean testEncryptionKey() throws VaultException, InvalidVaultPasswordException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException, RatingThresholdException, IOException, AuthExpireException {
        if (null != vault) {
            getObfuscationKey(getKey());
            saveKeys();
            return true;
        }
        LoggingController.log(
                Level.INFO,
                getClass().getName(),
                "testEncryptionKey",
                "testEncryptionKey returning true as vault is null");
        return true;
    }

    /**
     * Change-list form of decryptChallengeFromNodes: reads the challenge data into newVault and
     * decrypts the private key with pin.
     */
    public final byte[] decryptChallengeFromChangeList(Vault newVault, DataStore.GetChangeListResponse2 changeList, SecureString pin)
            throws VaultException, InvalidVaultPasswordException,
            InvalidKeyException, UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        LoggingController.log(
                Level.INFO,
                getClass().getName(),
                "decryptChallenge",
                String.format(
                        "decryptChallenge() ts=%d Delta=%d, bags=%d, challenges=%d",
                        changeList.getTimestamp(), changeList.getDelta(),
                        changeList.getBagsList().size(),
                        changeList.getChallengesCount()));

        ChallengeContext challengeContext = new ChallengeContext();
        readChallengeFromChangeList(newVault, changeList, "decryptChallenge", challengeContext);

        return aesDecryptChallenge(newVault, pin, challengeContext.challengeBytes, challengeContext.challengeSalt, challengeContext.challengePrivateKey);
    }

    /**
     * Later lists win on equal ids. Example: a login and a note that both have id "a" leave the
     * note in the map.
     */
    public final Map<String, IdscObject> mergeById(List<? extends IdscObject>... lists) {
        Map<String, IdscObject> map = new HashMap<>();
        for (List<? extends IdscObject> list : lists) {
            for (IdscObject item : list) {
                map.put(item.getId(), item);
            }
        }
        return map;
    }

}
