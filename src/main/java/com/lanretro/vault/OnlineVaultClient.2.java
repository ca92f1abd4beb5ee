package com.lanretro.vault;

import android.content.BroadcastReceiver;
import android.text.TextUtils;
import app.security.IdsafeUtils;
import app.security.VaultKeys;
import app.security.VaultObjectInputStream;
import com.lanretro.idsc.IdscPreference;
import com.lanretro.idsc.IdscProperties;
import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.idsc.data.type.SecureString;
import com.lanretro.idsc.exception.AccountNotExistException;
import com.lanretro.idsc.exception.AuthExpireException;
import com.lanretro.idsc.exception.NAGUIDMismatchException;
import com.lanretro.idsc.exception.PINInCorrectAttemptsExceededException;
import com.lanretro.idsc.exception.PINInCorrectException;
import com.lanretro.idsc.exception.RatingThresholdException;
import com.lanretro.idsc.exception.ServerSideException;
import com.lanretro.mobile.idsc.shared.util.Utils;
import com.lanretro.nks.NksClient;
import com.lanretro.oxygen.datastore.messages.DataStore;
import com.lanretro.oxygen.rest.accounts.messages.Accounts;
import com.lanretro.pin.PINData;
import com.lanretro.spoc.SpocClient;
import com.lanretro.symoxygen.DatastoreClient;
import com.lanretro.symoxygen.Logger;
import com.lanretro.symoxygen.Session;
import com.lanretro.vault.data.IdscObject;
import com.lanretro.vault.data.Vault;
import com.lanretro.vault.data.type.VaultObjectStatus;
import com.lanretro.vault.exception.InvalidVaultPasswordException;
import com.lanretro.vault.exception.VaultException;
import com.lanretro.vault.exception.VaultNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import tc.LoggingController;
import oxygen.client.ApiResult;
import oxygen.client.OxygenClient;

/**
 * Vault client that keeps the user's vault in sync with the online data store.
 */
public class OnlineVaultClient extends VaultClient implements SpocClient.MessageCallback, Runnable {

    public SpocClient spocClient;
    public Thread syncThread;
    public boolean running = false;
    public boolean vaultOpen = false;
    public final Object keyLock = new Object();
    public final Object vaultLock = new Object();
    public final Object cacheLock = new Object();
    public OxygenClient apiClient;
    public DatastoreClient ds;
    public Session session;
    public BroadcastReceiver broadcastReceiver;

   /**
    * Discards every message. The tag is kept only when it is non-null.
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
     * Fetches the EKC for this device from NKS. An unknown account purges local PIN data, and a
     * NAGUID mismatch is handled like an expired login. Every caught exception is rethrown, except
     * the final incorrect PIN, which is replaced.
     */
    public final byte[] getEncryptionKeyAndChallengeKeyFromNKS(SecureBinary pinHash, SecureString deviceKey) throws PINInCorrectException,
            RatingThresholdException, IOException, AuthExpireException, NAGUIDMismatchException,
            AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException {
        try {
            return NksClient.getInstance().fetchEkc(deviceKey.toString(), pinHash);
        } catch (AccountNotExistException e) {
            StringBuilder builder = new StringBuilder();
            builder.append("getEncryptionKeyAndChallengeKeyFromNKS - AccountNotExistException, NKS returned: ").append(e.getMessage());
            purgePinData(true);
            throw e;
        } catch (NAGUIDMismatchException e) {
            StringBuilder builder = new StringBuilder();
            builder.append("getEncryptionKeyAndChallengeKeyFromNKS - NAGUIDMismatchException, NKS returned: ").append(e.getMessage());
            handleAuthExpired();
            throw e;
        } catch (PINInCorrectException e) {
            // The stored count is checked before it is incremented, so the failure that would
            // reach the maximum purges PIN data instead of being counted. With a maximum of 5,
            // stored counts 0 to 3 become 1 to 4, and a failure at count 4 purges and throws.
            int pinFailCount = IdscPreference.getPinFailCount();
            if (pinFailCount == IdscPreference.getMaxIncorrectPINLoginAttempts() - 1) {
                StringBuilder builder = new StringBuilder();
                builder.append("getEncryptionKeyAndChallengeKeyFromNKS - Max attempts exceeded with incorrect pin, purge local pin data, NKS returned: ")
                        .append(e.getMessage());
                purgePinData(true);
                throw new PINInCorrectAttemptsExceededException("Max attempts exceeded with incorrect pin, pin data will be purged");
            }
            IdscPreference.setPinFailCount(pinFailCount + 1);
            throw e;
        }
    }

    /**
     * Index 1 holds the vault key and index 0 the challenge key. A null key returns null.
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
     * Returns the decrypted key pair for the PIN, with the challenge key at index 0 and the vault
     * key at index 1. A device key must already be in the local vault.
     */
    public final SecureBinary[] getKeysUsingPIN(SecureString pin) throws RatingThresholdException, PINInCorrectException,
            IOException, AuthExpireException, NAGUIDMismatchException, AccountNotExistException, ServerSideException,
            PINInCorrectAttemptsExceededException, VaultException {
        SecureString deviceKey = vault.getDeviceKey();
        if (deviceKey == null) {
            throw new AccountNotExistException("Device Key not found in local vault, PIN login not set up?");
        }
        SecureBinary pinHash = Vault.PBKDF2(pin, 32, vault.getPinSalt(), 1000);
        byte[] ekc;
        try {
            ekc = requestEkc(pinHash, deviceKey);
            // The fail count is reset only after NKS has returned without an incorrect-PIN error.
            IdscPreference.setPinFailCount(0);
            savePinState();
        } catch (PINInCorrectException e) {
            // the PIN may match a rotated salt that has not been applied locally yet
            PINData pinData = vault.getPINData();
            if (pinData == null || !pinData.isRotationPending() || pinData.getNewPinSalt() == null) {
                StringBuilder builder = new StringBuilder();
                builder.append("getKeysUsingPIN - PINInCorrectException, 403:1009 from NKS: ").append(e.getMessage());
                throw e;
            }
            ekc = requestEkc(Vault.PBKDF2(pin, 32, pinData.getNewPinSalt(), 1000), deviceKey);
            // The salt and key are switched only after NKS has accepted the hash built from the
            // new salt. Both the PIN data and the vault copy change so that later logins hash with
            // the new salt first.
            pinData.setPinSalt(pinData.getNewPinSalt());
            pinData.setEncryptionKey(pinData.getNewEncryptionKey());
            vault.setPinSalt(pinData.getNewPinSalt());
            vault.setEncryptionKeyForPIN(pinData.getNewEncryptionKey());
            savePinState();
        }
        if (ekc == null) {
            throw new AccountNotExistException("PIN data (EKC) not found on NKS server");
        }
        SecureBinary[] keys = decryptKeys(pin, ekc);
        // Fewer than two keys is reported as a wrong PIN, because callers index positions 0 and 1
        // directly.
        if (keys == null || keys.length < 2) {
            throw new PINInCorrectException("Unable to get Vault Key using the given PIN");
        }
        return keys;
    }

    /**
     * Returns null when no vault is loaded or it holds no device key.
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
     * Reads the serialized Vault from the data file. Any failure, including a missing file, yields
     * null, so callers must handle null. The stream is closed on every path.
     */
    public final Vault hydrateLocalVault() {
        Vault localVault = null;
        ObjectInputStream stream = null;
        try {
            stream = new VaultObjectInputStream(context.openFileInput(getDataFileName()));
            localVault = (Vault) stream.readObject();
        } catch (Exception e) {
            String.format("hydrateLocalVault(): Exception: %s", e.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    String.format("hydrateLocalVault(): close persistence file failed: %s", e.getMessage());
                }
            }
        }
        return localVault;
    }

    public final void initOxygenClient() {
        apiClient = idscClient.getOxygenClient();
    }
    /**
     * The client instance is reused, but properties are reapplied on each call so it follows the
     * current URL and tenant settings. Log output is discarded.
     */
    public final DatastoreClient createDatastoreClient(){
        if(ds == null){
            ds = new DatastoreClient();
        }
        Properties pm = new Properties();
        pm.setProperty("oxygen.ds.url", IdscProperties.getDataStoreV2URL());
        pm.setProperty("oxygen.tenant.id", IdscProperties.getTenantId());
        ds.setProperties(pm);
        ds.setLogger(new NoOpLogger("SymOxygen"));
        return ds;
    }
    /**
     * The session is shared, yet each call assigns it a new random origin UUID.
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
        // Empty IV or salt arrays count as missing. The hint and profile id only need to be
        // non-null, so empty strings pass.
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
     * SPOC and sync are stopped before the auth-expire broadcast is sent.
     */
    public final void handleAuthExpired() {
        disableSpoc2();
        stopSyncThread2();
        broadcastAuthExpire();
    }

    public final void notifySslError() {
        broadcastSslError();
    }

    @Override
    public void clearCache(String file) {
        // The name "all" matches in any case and deletes every .dat file in the files directory.
        // Any other name deletes only that name plus ".dat". Both paths drop the hint, password,
        // vault key and backup key, but the device key and PIN are kept.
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
        // The open flag is cleared first. The receiver is unregistered before the threads stop,
        // and the NKS token is cleared at the end.
        vaultOpen = false;
        LoggingController.log(Level.INFO, this.getClass().getName(), "closeVault", "Closing vault, stoping sync,spoc threads, disposing objects: keys, pwds, hint and vault");

        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        stopSyncThread2();

        disableSpoc2();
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
        vault = null;
        apiClient = null;
        spocClient = null;
        passwordHint = "";
        NksClient.getInstance().clearToken();

    }

    /**
     * Sync and SPOC start only when a network is connected, but the PIN session is refreshed
     * either way. On Marshmallow and above, an empty stored challenge key triggers updateVault2.
     * Its exceptions are caught here, so this method throws none of them.
     */
    public final void startVault() {
        vaultOpen = true;
        if (IdsafeUtils.isNetworkConnected(this.context)) {
            startSyncThread();

            startSpoc();
        }
        refreshPinSession();
        try {
            if (Utils.isMarshMallowAndAbove() && Utils.getPreference("challengeKey", VaultKeys.getDataPrefName()).length() < 1) {
            updateVault2(true);
            }
        } catch (VaultException X) {
            X.getMessage();
        } catch (InvalidVaultPasswordException X) {
            X.getMessage();
        }   catch (IOException x) {
            x.getMessage();
        }   catch (VaultNotFoundException x) {
            x.getMessage();
        } catch (AuthExpireException x) {
            x.getMessage();
        } catch (NAGUIDMismatchException x) {
            x.getMessage();
        } catch (PINInCorrectException x) {
            x.getMessage();
        } catch (AccountNotExistException x) {
            x.getMessage();
        } catch (ServerSideException x) {
            x.getMessage();
        } catch (PINInCorrectAttemptsExceededException x) {
            x.getMessage();
        } catch (RatingThresholdException x) {
            x.getMessage();
        }
    }

    /**
     * An empty token triggers auth-expiry handling but is still returned, so callers must check it
     * themselves.
     */
    public final String getAccessTokenOrExpire() throws RatingThresholdException, IOException, AuthExpireException{
        String accessToken = IdscPreference.getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            handleAuthExpired();
        }
        return accessToken;
    }

    /**
     * An empty token stops sync and SPOC, broadcasts auth expiry, then throws. A token "abc"
     * yields "Bearer abc".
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
     * Steps run in this order: account check, encryption key lookup, vault init, challenge reset,
     * root nodes, then profile nodes. The user id and hint are stored only once the root nodes
     * succeed.
     */
    @Override
    public void createVault(SecureString password, String hint) throws IOException, VaultException, RatingThresholdException,
            AuthExpireException {
        initOxygenClient();
        String norton = IdscPreference.getNA();
        // An empty account value stops creation before any server call is made.
        if(norton.length() == 0){
            LoggingController.log(Level.INFO, this.getClass().getName(), "createVault", "Norton account is not set.");
            throw new IllegalStateException("Norton account is not set.");
        }
        try {
            ApiResult<Accounts.EncryptionKey> encryptionKeyResult = apiClient.getEncryptionKey2(norton);

            if (encryptionKeyResult == null || !encryptionKeyResult.getSuccess()) {
                LoggingController.log(Level.INFO, this.getClass().getName(), "createVault", "Get user encryption key failed");
                throw new VaultException("Get user encryption key failed: " + norton);
            }
            final long userId = encryptionKeyResult.getPayload().getEntityId();

            final Vault vault = new Vault();
            try {
                vault.init(password, hint);
            } catch (Exception exp) {
                StringBuilder builder = new StringBuilder();
                builder.append("init vault exception: ").append(exp.getMessage());
                LoggingController.log(Level.INFO, this.getClass().getName(), "createVault", "init vault exception: " + exp.getMessage());
            }

            final byte[] passwordIv = new byte[]{0};
            final byte[] passwordSalt = new byte[]{0};
            // A fresh random 32-byte challenge key is generated for each created vault.
            final byte[] challengeKey = new byte[32];
            final SecureRandom random = new SecureRandom();
            random.nextBytes(challengeKey);

            final byte[] encryptedChallengeKey = encryptPublicKey2(vault, challengeKey, new SecureString(password));
            ApiResult<Object> resetChallenge = apiClient.resetChallengeInDataStore(userId,
                    VaultNodes.createSecureDataRequest(true, challengeKey, encryptedChallengeKey, passwordIv, passwordSalt));
            if (resetChallenge == null || !resetChallenge.getSuccess()) {
                LoggingController.log(Level.INFO, this.getClass().getName(), "createVault", "reset challenge request failed.");
                throw new VaultException("createVault(): reset challenge request failed.");
            }
            // creating the root node
            ApiResult<DataStore.PutPBagMultiResponse> createRootResult = apiClient.putNodes2(userId, VaultNodes.createPropertyNodeList(vault));
            if (createRootResult == null || !createRootResult.getSuccess()) {
                LoggingController.log(Level.INFO, this.getClass().getName(), "createVault", "create root bag failed");
                throw new VaultException("createVault(): create root bag failed");
            }
            // a failing profile bag does not fail the vault creation
            try {
                ApiResult<DataStore.PutPBagMultiResponse> createProfileResult = apiClient.putNodes2(userId, VaultNodes.createProfileNodeList(vault, password));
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
            if (IdsafeUtils.isAuthExpired(e)) {
                LoggingController.log(Level.INFO, this.getClass().getName(), "createVault", "Login expired! Require user to re-login.");
                handleAuthExpired();
                throw new AuthExpireException("While creating Vault, auth expired is detected.");
            }
            throw  e;
        }
    }


    @Override
    public int createPin(SecureString password) throws RatingThresholdException, IOException, AuthExpireException,
            NAGUIDMismatchException, PINInCorrectException, AccountNotExistException, ServerSideException, InvalidKeyException, VaultException {
        // This is CHANGE when the vault already has a PIN, and CREATE otherwise. The challenge key
        // is ensured before the EKC is posted.
        PIN_CRUD_TYPE action = vault.hasPIN() ? PIN_CRUD_TYPE.CHANGE : PIN_CRUD_TYPE.CREATE;
        ensureChallengeKey();
       int result = postEkc(password, action);
        // The PIN is kept in memory only after postEkc returns without throwing.
        this.pin = password;
        return result;
    }



    @Override
    public boolean addObject(IdscObject object) {
        // Every added object is committed with CREATE status, whatever status it had before.
        object.setStatus(VaultObjectStatus.CREATE);
        LoggingController.log(Level.INFO, this.getClass().getName(), "addObject", "adding new vault/login object");
        return commitObject(object);
    }

    @Override
    public boolean addMultipleObject(List<IdscObject> list) {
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
        // Ids from every category are merged into one map, so an object counts as present if any
        // category holds its id.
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
            if (!objectsAlreadyInVault.containsKey(object.getId())) {
                // new object
            	pendingChanges.add(object);
            } else {
                // tolerance in seconds when comparing update times
                long keepTime = 2L;
                // The local copy is requeued only when it is more than 2 older than the vault's
                // copy. A local 100 against a vault 102 is skipped, while a vault 103 queues it. A
                // failed re-encryption or a null result leaves the object out without error.
                if (object.getLastUpdate() + keepTime < objectsAlreadyInVault.get(object.getId()).getLastUpdate()) {
                    try {
                        SecureBinary key = idscClient.getKey();
                        IdscObject idscObject = object.addObject(key, idscClient.getObfuscationKey(key));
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

    public final void createObjects(List<? extends IdscObject> list) {
        for (IdscObject object : list) {
            commitObjectWithStatus(object, VaultObjectStatus.CREATE);
        }
    }

    public final void commitObjectWithStatus(IdscObject object, VaultObjectStatus status) {
        object.setStatus(status);
        commitObject(object);
    }

    public enum PIN_CRUD_TYPE {
        CREATE,
        SALT_ROTATE,
        CHANGE,
        DELETE;
    }

    /**
     * Selects the index read from the pair returned by getKeysUsingPIN.
     */
    public enum Key {
        VAULT_KEY,
        CHALLENGE_KEY,
        ;
    }

}
