package com.lanretro.vault;

import android.content.BroadcastReceiver;
import android.content.Context;
import app.security.IdsafeUtils;
import app.security.SecureObjectInputStream;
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
import com.lanretro.mobile.idsc.shared.util.Utils;
import com.lanretro.oxygen.datastore.v2.messages.DataStoreV2;
import com.lanretro.oxygen.rest.accounts.messages.Accounts;
import com.lanretro.spoc.SpocClient;
import com.lanretro.symoxygen.DatastoreClient;
import com.lanretro.symoxygen.OxygenResponse;
import com.lanretro.symoxygen.Session;
import com.lanretro.vault.data.IdscObject;
import com.lanretro.vault.data.Vault;
import com.lanretro.vault.data.type.VaultObjectStatus;
import com.lanretro.vault.exception.InvalidVaultPasswordException;
import com.lanretro.vault.exception.VaultException;
import com.lanretro.vault.exception.VaultNotFoundException;
import logging.LoggingController;
import oxygen.client.ApiResult;
import oxygen.client.OxygenClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Online implementation of VaultClient. It creates, opens and syncs the vault through the Oxygen
 * account and datastore services, and keeps a serialized copy of the vault in app-private storage.
 */
public class OnlineVaultClient extends VaultClient implements SpocClient.MessageCallback, Runnable
{
    /**
     * Static, so the count is shared by every instance. openVault3 sets it to 0 before falling
     * back to retryUpdateVault(false).
     */
    public static int attemptCount;

    public boolean vaultOpen = false;
    public final Object vaultLock = new Object();
    public final Object cacheLock = new Object();

    public Session session;
    public OxygenClient apiClient;
    public DatastoreClient datastoreClient;
    public ExecutorService executor;
    public BroadcastReceiver broadcastReceiver;
    public Thread syncThread;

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
            ApiResult<Accounts.EncryptionKey> apiResult = apiClient.getEncryptionKey2(String.valueOf(IdscPreference.getUserId()));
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
            // 32 random bytes is a 256-bit secret.
            byte[] secreteKey = new byte[32];
            random.nextBytes(secreteKey);

            byte[] encryptedSecreteKey = encryptPublicKey2(vault, secreteKey, new SecureString(vaultPassword));

            // Resets the "challenge" to associate the passcode and the 'secret key'.
            incrementOxygenCall();
            ApiResult<Object> response = apiClient.resetChallengeAtChallengeUrl(entityId, VaultNodes.createChallengeData(true, secreteKey, encryptedSecreteKey, passcodeKey, passcodeKeySalt));
            if (response == null || !response.getSuccess()) {
                LoggingController.log(Level.INFO, getClass().getName(), "createVault", "reset challenge request failed.");
                throw new VaultException("createVault(): reset challenge request failed.");
            }

            // Use the reset challenge token as the auth cookie for the datastore write.
            session.setAuthCookie("RegistrationToken=" + apiClient.getToken());

            // This runs after the cookie is set so the datastore session carries the registration
            // token for the write below.
            datastoreClient.initializeSession(session);

            incrementOxygenCall();
            OxygenResponse<DataStoreV2.NodeList> writeResponse = datastoreClient.write(String.valueOf(entityId), VaultNodes.createValueNodeList(vault));
            if (writeResponse == null) {
                LoggingController.log(Level.INFO, getClass().getName(), "createVault", "create root bag failed");
                throw new VaultException("createVault(): create root bag failed");
            }
            if (writeResponse.getCode() != 200) {
                // Any code other than 200 clears the auth cookie before the code is mapped to an
                // exception.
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

            // Only reached after a 200 write response.
            IdscPreference.setUserId(entityId);
            this.passwordHint = passwordHint;
        }
        catch (IOException e) {
            // An IOException caused by a missing auth challenge becomes an AuthExpireException,
            // after handleAuthExpired runs. Any other IOException is rethrown unchanged.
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
     * Returns at once if deviceKey is already set. Otherwise it loads the challenge private key if
     * needed and decrypts it with the vault password into deviceKey. Past the deviceKey check,
     * vault must be non-null.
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
            // The cookie and ETag are saved because the read below runs with an auth token, no
            // cookie and no ETag. Both are restored right after the read, whatever its result.
            String authCookieBackup = session.getAuthCookie();
            String eTagBackup = session.getETag();

            session.setAuthCookie(null);
            session.setAuthToken(getAuthCookie());
            session.setETag(null);

            datastoreClient.initializeSession(session);

            incrementOxygenCall();
            OxygenResponse<DataStoreV2.NodeList> readResponse = datastoreClient.read(String.valueOf(vault.getUserId()), "32");

            session.setAuthCookie(authCookieBackup);
            session.setETag(eTagBackup);

            if (readResponse != null) {
                int errorCode = readResponse.getCode();

                // Both 200 and 206 count as success. Other codes, except 401 without challenges
                // and 503, fall through without throwing.
                if (errorCode != 200 && errorCode != 206) {
                    session.setAuthCookie(null);

                    apiClient.reportError("changes", errorCode);

                    // A 401 that carries a challenge list is not treated as an expired session.
                    // The challenges are still read below.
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

            VaultNodes.applyVaultNodes(new Vault(), readResponse.getBody());
            byte[] privateKeyBytes = null;
            // With several challenges, the last one's private key is kept.
            for (DataStoreV2.Challenge c : readResponse.getChallengeList().getChallengesList()) {
                privateKeyBytes = c.getPrivateKey().toByteArray();
            }
            vault.setChallengePrivateKey(new SecureBinary(privateKeyBytes));
        }

        try {
            // The finally block releases the private key whether decryption succeeds or throws.
            byte[] deviceKeyBytes = aesDecryptChallenge(vault, vaultPassword, vault.getChallengeIV(), vault.getChallengeSalt(), vault.getChallengePrivateKey().access());
            deviceKey = new SecureBinary(deviceKeyBytes);
        } catch (NoSuchAlgorithmException e) {
            // Cipher errors are wrapped in VaultException with the cause kept. InvalidKeyException
            // propagates as declared.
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
            vault.getChallengePrivateKey().release();
        }
    }

    /**
     * Spoc and the sync thread are stopped before any cache is cleared. The keystore is reset only
     * on Marshmallow and above. The reset broadcast goes out only if the vault was open.
     */
    public final void handleVaultNotFound()
    {
        LoggingController.log(Level.INFO, getClass().getName(), "onVaultNotFound", "onVaultNotFound stop sync and spoc, clear cache and notify UI that vault not found");
        disableSpoc2();
        stopSyncThread2();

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
     * Failures in deletePIN or clearVaultCache are ignored. If deletePIN throws, clearVaultCache
     * is skipped. The password-change broadcast is always sent.
     */
    public final void handlePasswordChange()
    {
        LoggingController.log(Level.INFO, getClass().getName(), "onVaultPasswordChange", "onVaultPasswordChange stop sync and spoc, clear cache and notify UI that vault not found");
        disableSpoc2();
        stopSyncThread2();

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

    @Override
    public boolean forceSync() throws AuthExpireException, RatingThresholdException, VaultException, InvalidVaultPasswordException, IOException, VaultNotFoundException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException
    {
        // Returns false without throwing when the vault is closed or there is no connection.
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
        // The object is only marked DELETE here. The commit carries the removal.
        obj.setStatus(VaultObjectStatus.DELETE);
        LoggingController.log(Level.INFO, getClass().getName(), "deleteObject", "deleting existing vault/login object");
        return commitObject(obj);
    }

    @Override
    public void deletePIN() throws InvalidKeyException, RatingThresholdException, IOException, AuthExpireException, NAGUIDMismatchException, PINInCorrectException, AccountNotExistException, ServerSideException
    {
        // No-op when no PIN is set.
        if (!vault.hasPIN()) {
            return;
        }
        // Back up the current passcode before the PIN state is purged.
        SecureString passcode = vault.getDeviceKey();

        purgePinState(true);

        // The passcode read before the purge is stored again afterwards.
        storePIN(passcode);
    }

    /**
     * Reads the cached Vault only to restore the password hint and user id. The vault field is not
     * assigned here. Returns false when there is no cache or on any read or cast failure.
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
                    String.format("hasVault(): close persistence file failed: %s", ioE.getMessage());
                    LoggingController.log(Level.INFO, getClass().getName(), "checkCachedVault", String.format("close persistence file exception: %s", ioE.getMessage()));
                }
            }
        }
        return false;
    }

    /**
     * When closed, it tries the local cache first and falls back to the server. startVault runs
     * even if the vault was already open. On AuthExpireException, handleAuthExpired runs and the
     * exception is rethrown.
     */
    public final void openVault3() throws InvalidVaultPasswordException, VaultException, IOException, VaultNotFoundException, RatingThresholdException, AuthExpireException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException
    {
        try {
            if (!vaultOpen) {
                LoggingController.log(Level.INFO, getClass().getName(), "openVault", "Vault not open.");
                if (!restoreVaultFromCache2()) {
                    LoggingController.log(Level.INFO, getClass().getName(), "openVault", "Local Vault not present or failed to open, will try updateVault to get vault from server");
                    attemptCount = 0;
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

    /**
     * Synchronized on the instance. The file is written only when the vault and all four key
     * fields are non-null. Otherwise it returns false and leaves the file untouched. MODE_PRIVATE
     * replaces any existing file.
     */
    public final synchronized boolean cacheVault2()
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
                        // A close failure is only logged and does not change the returned result.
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
}
