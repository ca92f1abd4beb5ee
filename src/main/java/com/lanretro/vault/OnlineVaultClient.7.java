package com.lanretro.vault;
import app.security.Base642;
import app.security.IdsafeUtils;
import logging.LoggingController;
import oxygen.client.ApiResult;
import oxygen.client.OxygenClient;
import com.lanretro.spoc.SpocClient;

import com.google.protobuf.ByteString;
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
import com.lanretro.idsc.exception.VaultPwdResetChallengeNotBuiltException;
import com.lanretro.idsc.exception.VaultPwdResetDecryptedChallengeException;
import com.lanretro.idsc.exception.VaultPwdResetNo401Exception;
import com.lanretro.idsc.exception.VaultPwdResetSolveChallengeException;
import com.lanretro.oxygen.datastore.messages.DataStore;
import com.lanretro.oxygen.datastore.v2.messages.DataStoreV2;
import com.lanretro.oxygen.rest.accounts.messages.Accounts;
import com.lanretro.symoxygen.DatastoreClient;
import com.lanretro.symoxygen.OxygenResponse;
import com.lanretro.symoxygen.Session;
import com.lanretro.vault.data.Address;
import com.lanretro.vault.data.AssociatedUrl;
import com.lanretro.vault.data.Authenticator;
import com.lanretro.vault.data.BankAccount;
import com.lanretro.vault.data.CreditCard;
import com.lanretro.vault.data.DeletedUnknownBreach;
import com.lanretro.vault.data.File;
import com.lanretro.vault.data.Identity;
import com.lanretro.vault.data.IdscObject;
import com.lanretro.vault.data.Login;
import com.lanretro.vault.data.LoginHistory;
import com.lanretro.vault.data.LoginIgnoredBreaches;
import com.lanretro.vault.data.Note;
import com.lanretro.vault.data.PasswordBreaches;
import com.lanretro.vault.data.Vault;
import com.lanretro.vault.exception.InvalidVaultPasswordException;
import com.lanretro.vault.exception.VaultException;
import com.lanretro.vault.exception.VaultNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Vault client that talks to the Oxygen services and also serves as the background sync thread
 * body through run(). Sync, password reset and SPOC registration share the session and clients
 * held in the fields below.
 */
public class OnlineVaultClient extends VaultClient
        implements SpocClient.MessageCallback, Runnable {

    public OxygenClient apiClient;
    public DatastoreClient datastoreClient;
    public SpocClient spocClient;
    public Session session;

    /**
     * Held by disableSpoc2 while spocClient is checked and cleared, so a second caller sees null
     * and skips the unregister.
     */
    public final Object cacheLock = new Object();

    /**
     * Monitor the sync thread waits on while there is nothing to sync.
     */
    public final Object keyLock = new Object();

    public ExecutorService executor;
    /**
     * The sync loop checks this before every attempt and before blocking, so the thread ends only
     * once it is false.
     */
    public boolean running = false;

    @Override
    public void replaceBackup(Vault vault) {
        // Server deletes run first and local objects are marked for create afterwards, so the
        // upload that follows replaces the server copy instead of merging with it.
        try {
            // delete all existing objects of every type
            SecureBinary idscObfuscationKey = idscClient.getKey();
            SecureBinary aesClearKey = idscClient.getObfuscationKey(idscObfuscationKey);

            // Each type is cleared by one delete whose guid is "DELETE_ALL" rather than one delete
            // per object. The same key pair is passed to every builder.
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
        // Runs whether or not the deletes succeeded. A throw in one delete skips the deletes after
        // it, but every list is still marked for create.
        markAllForCreate(vault.getLogins());
        markAllForCreate(vault.getAddresses());
        markAllForCreate(vault.getNotes());
        markAllForCreate(vault.getIdentities());
        markAllForCreate(vault.getCreditCards());
        markAllForCreate(vault.getBankAccounts());
        markAllForCreate(vault.getAssociatedUrl());
        markAllForCreate(vault.getAuthenticator());
        markAllForCreate(vault.getFile());
        markAllForCreate(vault.getDeletedUnknownBreach());
        markAllForCreate(vault.getPasswordBreaches());
        markAllForCreate(vault.getLoginHistory());
        markAllForCreate(vault.getLoginIgnoredBreaches());
    }

    @Override
    public boolean resetVault() throws VaultException, RatingThresholdException, IOException, AuthExpireException {
        initOxygenClient();
        long entityId = IdscPreference.getUserId();

        LoggingController.log(
            Level.SEVERE,
            this.getClass().getName(),
            "resetVault",
            "This method should not be called!!");

        // The call is counted before it is sent, so failed calls are counted too.
        incrementOxygenCall();
        ApiResult<DataStore.PutPBagMultiResponse> apiResult = apiClient.putNodes2(entityId,
                VaultNodes.buildDeleteAllNodeList());
        // The data store is cleared only if the node delete succeeded. The local cache is dropped
        // only if both calls succeeded, so a false return leaves the cache as it was.
        if (apiResult == null || !apiResult.getSuccess()) {
            return false;
        }
        incrementOxygenCall();
        ApiResult<Object> apiResult2 = apiClient.clearServerDataStore2(entityId);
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
        // A null password returns false without any server call. An empty account id below throws
        // instead.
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
            // IllegalStateException is not one of the caught types below, so it goes straight to
            // the caller. The finally block still clears the challenge header.
            throw new IllegalStateException("Norton account is not set.");
        }

        try {
            ApiResult<Accounts.EncryptionKey> apiResult = apiClient.getEncryptionKey2(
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
            // A failed init is only logged, and the reset goes on with kVault as it stands.
            try {
                kVault.init(currentPassword, newPassword);
            } catch (Exception exception) {
                LoggingController.log(
                        Level.INFO,
                        this.getClass().getName(),
                        "resetVaultPassword",
                        "init vault exception: " + exception.getMessage());
            }
            // The first request carries a one-byte zero challenge. Its only purpose is to get a
            // real challenge back from the server, which then replaces cr.
            byte[] decryptedChallengeInner = new byte[1];
            decryptedChallengeInner[0] = 0;
            byte[] cr = decryptedChallengeInner;

            // 32 fresh random bytes per reset. They are sent in clear as the public key and,
            // through encryptPublicKey2, as the private key field.
            SecureRandom sr = new SecureRandom();
            byte[] bytes = new byte[32];
            sr.nextBytes(bytes);
            byte[] decryptedPublicKey = bytes;
            byte[] publicKey = encryptPublicKey2(kVault, decryptedPublicKey, currentPassword);

            SecureBinary idscUser = new SecureBinary(recoveryCode);
            SecureBinary idscObfuscation = new SecureBinary(deviceSecretKey);
            final int APP_ID = 32;
            byte[] nvaultKeyBinary = kVault.encryptEncryptionKey(idscUser, currentPassword);
            byte[] nidscObsKeyBinary = kVault.encryptObfuscationKey(idscObfuscation, idscUser);
            DataStoreV2.Challenge challenge;
            DataStoreV2.Challenge.Builder challengeBuilder
                    = DataStoreV2.Challenge.newBuilder();
            challengeBuilder = challengeBuilder.setAppId(APP_ID);
            // This is a provisional session id. It is replaced by the server's session id before
            // the second request.
            challengeBuilder = challengeBuilder.setSessionId(System.currentTimeMillis());

            // A zero user id leaves entity id unset rather than sending "0".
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
            // The serialized challenge is Base64 encoded and then URL encoded with UTF-8, because
            // it travels as a header string and not as a body.
            String cs = URLEncoder.encode(Base642.encode(challenge.toByteArray()), "UTF-8");

            // Login with RegToken
            this.session.setAuthCookie("RegistrationToken=" + apiClient.getToken());
            this.session.setUpdateChallengeHeaderString(cs);
            this.datastoreClient.initializeSession(this.session);

            // Write vault data

            OxygenResponse<DataStoreV2.NodeList> dataStoreResponse = this.datastoreClient.write(String.valueOf(userId), VaultNodes
                            .createValueNodeListWithKeys(kVault, nvaultKeyBinary, nidscObsKeyBinary));

            // Only the first challenge in the list is used. cr stays null when the response
            // carries no challenge.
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

            // A 503 is checked after the challenge is read, so a rate-limited reply throws even if
            // it carried a challenge.
            if (dataStoreResponse.getCode() == 503) {
                // Rate-limit
                apiClient.reportError("updatechallenge/ratelimit", dataStoreResponse.getCode());
                throw new RatingThresholdException("Rate-limit caused VaultPwdResetNo401Exception");
            }

            // No challenge on the first try leads to one retry with the stored auth credential in
            // place of the registration token. The same nodes and the same challenge header are
            // written again.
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
                    // A second write that also yields no challenge is treated as an expired
                    // session. Listeners get message 5 before the throw.
                    if (cr == null) {
                        apiClient.reportError("updatechallenge/2/nochallenge", dataStoreResponse.getCode());
                        broadcastVaultMessage(5);
                        throw new AuthExpireException("Oxygen server access session expired caused VaultPwdResetNo401Exception : Response Code - " + String.valueOf(dataStoreResponse.getCode()));
                    }
                }
            }

            byte[] scDecryptedChallenge = decryptedChallenge;

            // The server's client data is decrypted with the caller's decryptedChallenge. A null
            // result stops the reset before anything is submitted.
            cr = decryptAes(scDecryptedChallenge, cr);

            if (cr == null) {
                throw new VaultPwdResetDecryptedChallengeException("VaultPwdReset Decrypted Challenge Exception");
            }

            // The first builder is reused, so app id, entity id, salt and both keys stay the same.
            // Only the decrypted challenge and the session id change, and the session id must now
            // match the server's.
            challengeBuilder = challengeBuilder.setDecryptedChallenge(ByteString.copyFrom(cr));
            challengeBuilder = challengeBuilder.setSessionId(dataStoreResponse.getChallengeList().getChallenges(0).getSessionId());
            challenge = challengeBuilder.build();

            if (challenge == null) {
                throw new VaultPwdResetChallengeNotBuiltException("VaultPwdReset Challenge Not Built Exception");
            }
            cs = URLEncoder.encode(Base642.encode(challenge.toByteArray()), "UTF-8");
            this.session.setUpdateChallengeHeaderString(cs);

            // The new header is already on the session when this runs, so
            // solveChallengeAndChangePassword's requests carry the solved challenge.
            return solveChallengeAndChangePassword(kVault, nvaultKeyBinary, nidscObsKeyBinary, publicKey,
                    decryptedPublicKey, newPassword, currentPassword, String.valueOf(userId));

        } catch (IOException e) {
            // Only an IOException that isIdsafeUtils.isAuthChallengeMissing accepts triggers the
            // re-login handling. Every IOException is rethrown unchanged.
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
            // The session is expired before logging. The exception is still rethrown to the
            // caller.
            handleAuthExpired();
            LoggingController.log(
                Level.INFO,
                this.getClass().getName(),
                "resetVaultPassword",
                e.getMessage());
            throw e;
        }
        finally {
            // The challenge header is cleared on every exit, so later requests on this session do
            // not carry it.
            this.session.setUpdateChallengeHeaderString(null);
        }
    }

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
            // Pending changes are synced in up to two attempts per pass. Otherwise the thread
            // blocks on keyLock.
            if ((super.vault != null) && super.vault.hasPendingChanges()) {
                i = 0;
                // The backoff restarts from the base delay on each pass that finds changes.
                delay =  IdscProperties.getSpocRetryDelay();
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
                        // Server data is pulled before the upload, so the snapshot below is
                        // submitted on top of the newest server state.
                        forceSync();
                        VaultSyncWatcher.INSTANCE
                                .sendEvent(VaultSyncWatcher.VaultStatusEnum.COMPLETED_DOWN_SYNC, null);

                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            String.format("%d time try submit change(s).", retry));

                        // This is a snapshot of the changes taken now. Only these are removed or
                        // kept according to isOk, and changes queued during the submit stay
                        // pending.
                        List<IdscObject> cachedPendingChanges = super.vault.getPendingChanges();
                        VaultSyncWatcher.INSTANCE
                                .sendEvent(VaultSyncWatcher.VaultStatusEnum.STARTED_UP_SYNC, null);
                        boolean isOk = submitPendingChanges2(cachedPendingChanges);
                        super.vault.removePendingChanges(cachedPendingChanges, isOk);

                        cacheVault2();

                        // A rejected submit is reported as a conflict listing the guid of every
                        // submitted object. It ends the attempts without a backoff retry, and only
                        // a thrown exception leads to the next attempt.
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

                        stopSyncThread2();
                    }
                    catch (VaultNotFoundException e) {
                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            "VaultNotFoundException while submitting pending changes.");

                        stopSyncThread2();
                    }
                    catch (NAGUIDMismatchException e) {
                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            "NAGUIDMismatchException while submitting pending changes.");

                        stopSyncThread2();
                    }
                    catch (InvalidVaultPasswordException e) {
                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            "InvalidVaultPasswordException while submitting pending changes.");

                        stopSyncThread2();
                    }
                    catch (PINInCorrectException e) {
                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            "PINInCorrectException while submitting pending changes.");

                        stopSyncThread2();
                    }
                    catch (AccountNotExistException e) {
                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            "AccountNotExistException while submitting pending changes.");

                        stopSyncThread2();
                    }
                    catch (PINInCorrectAttemptsExceededException e) {
                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            "PINInCorrectAttemptsExceededException while submitting pending changes.");

                        stopSyncThread2();
                    }
                    catch (RatingThresholdException e) {
                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            "RatingThresholdException while submitting pending changes.");

                        stopSyncThread2();
                    }
                    catch(Exception e) {
                        LoggingController.log(
                            Level.INFO,
                            this.getClass().getName(),
                            "run",
                            "Excpetion while submitting pending changes: " + e.getMessage() + "Will retry after " + delay / 1000 + " seconds");

                        try {
                            VaultSyncWatcher.INSTANCE.sendEvent(VaultSyncWatcher.VaultStatusEnum.WAITING_FOR_RETRY_UP_SYNC, new VaultSyncError("Exception while submitting pending changes: Will retry after " + delay / 1000 + " seconds"));
                            // The backoff doubles after each sleep and is capped at the max retry
                            // delay. For example, with a base of 5000 ms and a max of 8000 ms, the
                            // first failure sleeps 5000 ms and the second sleeps 8000 ms.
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

                    // The wait has no timeout, so the thread stays blocked until keyLock is
                    // notified or the thread is interrupted. After waking, the outer loop checks
                    // running and pending changes again.
                    synchronized (keyLock) {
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
    public final void disableSpoc2() {
        // Checking and clearing under cacheLock make repeated calls unregister only once.
        synchronized (cacheLock) {
            if (spocClient != null) {
                LoggingController.log(
                    Level.INFO,
                    this.getClass().getName(),
                    "disableSpoc",
                    "disableSpoc()");

                spocClient.unregister2(this, 2, Long.toString(IdscPreference.getUserId()));

                spocClient = null;
            }
        }
    }
}
