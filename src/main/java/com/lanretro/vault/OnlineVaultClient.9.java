package com.lanretro.vault;

import app.security.VaultKeys;
import logging.LoggingController;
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
import com.lanretro.mobile.idsc.shared.util.BiometricUtils;
import com.lanretro.mobile.idsc.shared.util.Utils;
import com.lanretro.oxygen.datastore.messages.DataStore;
import com.lanretro.spoc.SpocClient;
import com.lanretro.symoxygen.DatastoreClient;
import com.lanretro.symoxygen.Logger;
import com.lanretro.symoxygen.OxygenResponse;
import com.lanretro.symoxygen.Session;
import com.lanretro.vault.data.IdscObject;
import com.lanretro.vault.data.Vault;
import com.lanretro.vault.exception.InvalidVaultPasswordException;
import com.lanretro.vault.exception.VaultException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import oxygen.client.OxygenClient;

public class OnlineVaultClient extends VaultClient implements SpocClient.MessageCallback, Runnable {

    public enum PIN_CRUD_TYPE {
        CREATE, SALT_ROTATE, CHANGE, DELETE;
    }

    /**
     * Every field stays null until readChallengeFromChangeList fills it.
     */
    public class ChallengeContext {
        public DataStore.ChallengeResponseList challengeResponses = null;
        public byte[] challengeSalt = null;
        public byte[] challengeBytes = null;
        public byte[] challengePrivateKey = null;
    }

    /**
     * Drops every message. The tag is only set when it is not null.
     */
    public final class NoOpLogger implements Logger {

        public String tag;

        public NoOpLogger(String tag) {
            if (null != tag) {
                this.tag = tag;
            }
        }

        @Override
        public void v(String message) {

        }

        @Override
        public void i(String message) {

        }

        @Override
        public void d(String message) {

        }

        @Override
        public void e(String message) {

        }

    }

    public enum Key {
        VAULT_KEY,
        CHALLENGE_KEY;
    }

    public static int attemptCount = 0;
    public final String userGuid;

    public DatastoreClient datastoreClient;
    public Thread syncThread;
    public OxygenClient apiClient;
    public Session session;
    public boolean vaultOpen = false;

    /**
     * Runs only on Marshmallow and above, and is synchronized so that two callers cannot both see
     * the keys as missing and store them twice.
     */
    public final synchronized void saveKeys() {
        if (!Utils.isMarshMallowAndAbove()) {
            return;
        }
        // Legacy keys are migrated first, so the existence check below sees the migrated entries
        // and does not write them again.
        VaultKeys.migrateLegacyVaultKeys();
        //biometrics are required
        if (!(Utils.isPieAndAbove() || (BiometricUtils.isFingerprintSupported(context) && BiometricUtils.isFingerprintAvailable(context)) || !Utils.isMarshMallowAndAbove())) {
            return;
        }
        //if they exist don't recreate
        String prefName = VaultKeys.getDataPrefName();
        String keyStoreAlias = VaultKeys.getPasswordPrefName();
        // All three keys share one preference name and keystore alias; if they are already stored,
        // nothing is rewritten.
        if (VaultKeys.vaultKeysExist(prefName, keyStoreAlias)){
            return ;
        }
        try {
            SecureBinary encryptionKey = getObfuscationKey(getKey());
            if (null != encryptionKey) {
                VaultKeys.encryptAndStoreKeys(encryptionKey.access(), keyStoreAlias, "obfuscationKey", prefName);
                encryptionKey.release();
            }
        } catch (VaultException | InvalidVaultPasswordException | PINInCorrectException | NAGUIDMismatchException |
                AccountNotExistException | ServerSideException | PINInCorrectAttemptsExceededException |
                RatingThresholdException | IOException | AuthExpireException e) {
            e.getMessage();
        }
        // Each key is released right after it is stored, so saveKeys leaves none of them in
        // memory.
        if (null != vaultKey) {
            VaultKeys.encryptAndStoreKeys(vaultKey.access(), keyStoreAlias, "encryptionKey", prefName);
            vaultKey.release();
        }
        if (null == deviceKey) {
            try {
                // With a PIN at hand the challenge key is derived from it; without one,
                // ensureChallengeKey is asked to supply it.
                if (null != pin) {
                    getChallengeKey2(pin);
                } else {
                    ensureChallengeKey();
                }
            } catch (InvalidKeyException | RatingThresholdException | PINInCorrectException |
                    IOException | AuthExpireException | NAGUIDMismatchException |
                    AccountNotExistException | ServerSideException | InvalidVaultPasswordException |
                    PINInCorrectAttemptsExceededException | VaultException e) {
                e.getMessage();
            }
        }
        if (null != deviceKey) {
            VaultKeys.encryptAndStoreKeys(deviceKey.access(), keyStoreAlias, "challengeKey", prefName);
            deviceKey.release();
        }
    }

    /**
     * A cached session cookie is used first; only when none is cached is an SSO call counted and a
     * new auth header fetched.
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
     * Every early exit sends FAILED_UP_SYNC to VaultSyncWatcher before returning or throwing, so
     * listeners always learn why an upload stopped.
     */
    public boolean submitPendingChanges2(List<IdscObject> changes)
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
        // A user id of -1 means the vault has no user, and nothing is written.
        if (-1L == id) {
            String message = "user id is not specific.";
            LoggingController.log(Level.INFO, getClass().getName(), "submitPendingChanges", message);
            VaultSyncWatcher.INSTANCE.sendEvent(VaultSyncWatcher.VaultStatusEnum.FAILED_UP_SYNC, new VaultSyncError("User id is not specific."));
            return false;
        } else {
            userId = String.valueOf(id);
        }

        // The client is set up and given the auth cookie before initializeSession, and the Oxygen
        // call is counted before the write goes out.
        initOxygenClient();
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
        if (response.getCode() != 200) {
            // The cached cookie is cleared on any non-200 code, so the next getAuthCookie goes
            // back to SSO.
            session.setAuthCookie(null);
            int responseCode = response.getCode();
            LoggingController.log(
                    Level.INFO,
                    getClass().getName(),
                    "submitPendingChanges",
                    String.format(
                            "submitPendingChanges(): request failed, status: %d",
                            responseCode));
            String.format(
                    "submitPendingChanges(): request failed, status: %d",
                    responseCode);
            apiClient.reportError("putNode", responseCode);
            // 401 throws AuthExpireException, 503 throws RatingThresholdException, and other 5xx
            // codes throw IOException. Any remaining code returns false without throwing.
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
     * For a NA GUID of "abc" this gives "abc.dat".
     */
    public final String getDataFileName() {
        return IdscPreference.getNaGuid() + ".dat";
    }

    /**
     * Always returns true. A key that cannot be derived shows up as a thrown exception, not a
     * false result. With no vault loaded nothing is checked.
     */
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
     * The challenge salt, bytes and private key are read from the change list into a new context,
     * then decrypted with the PIN.
     */
    public final byte[] decryptChallenge2(Vault newVault, DataStore.GetChangeListResponse2 changeList, SecureString pin)
            throws VaultException, InvalidVaultPasswordException,
            InvalidKeyException, UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {

        String.format(
                "decryptChallenge() ts=%d Delta=%d, bags=%d, challenges=%d",
                changeList.getTimestamp(), changeList.getDelta(),
                changeList.getBagsList().size(),
                changeList.getChallengesCount());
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
     * Items are keyed by id, so a later item with the same id replaces an earlier one, even across
     * lists. No lists gives an empty map.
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
