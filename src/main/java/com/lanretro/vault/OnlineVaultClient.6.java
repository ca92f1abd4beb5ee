package com.lanretro.vault;

import android.content.SharedPreferences;
import android.text.TextUtils;

import util.CacheObjectInputStream;
import app.security.FingerprintAuthenticator;
import app.security.IdsafeUtils;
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
import com.lanretro.mobile.idsc.shared.config.ConfigurationManager;
import com.lanretro.nks.NksClient;
import com.lanretro.pin.PINData;
import com.lanretro.secureenclave.KeyDataException;
import com.lanretro.spoc.SpocClient;
import com.lanretro.symoxygen.Session;
import com.lanretro.vault.data.IdscObject;
import com.lanretro.vault.data.Vault;
import com.lanretro.vault.exception.InvalidVaultPasswordException;
import com.lanretro.vault.exception.VaultException;
import com.lanretro.vault.exception.VaultNotFoundException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

// This file holds part of the OnlineVaultClient class: the cache restore, PIN storage and
// removal, the Spoc message callback, and sync and session helpers. Members it uses that are
// declared in the other parts of the class:
//   public final String getAccessTokenOrExpire() throws RatingThresholdException, IOException, AuthExpireException
//   public final Vault hydrateLocalVault2()
//   public final void broadcastVaultMessage(int i)
//   public final void handleAuthExpired()
//   public void addPendingChanges(List<IdscObject> list, List<? extends IdscObject> list1)
//   public final void markAllForCreate(List<? extends IdscObject> list)
//   public final void startVault()
//   public void deletePIN() throws InvalidKeyException, RatingThresholdException, IOException, AuthExpireException, NAGUIDMismatchException, PINInCorrectException, AccountNotExistException, ServerSideException
//   public final boolean restoreCachedVault()
//   public SecureBinary getObfuscationKey(SecureBinary binary) throws VaultException
//   public final int postEkc(SecureString string, PIN_CRUD_TYPE type) throws VaultException, RatingThresholdException, IOException, NAGUIDMismatchException, PINInCorrectException, AccountNotExistException, ServerSideException, AuthExpireException
//   public final boolean commitObjects(List<IdscObject> list)
//   public final void storePinData(PINData data)
//   public final void clearPinSecrets()
//   public final void stopSyncThread2()
//   public final String getDataFileName()
//   by name only: openVault3, retryUpdateVault, getKeysUsingPin, testEncryptionKey
//   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
public class OnlineVaultClient extends VaultClient implements SpocClient.MessageCallback, Runnable {
    public Session session;
    public boolean threadRunning = false;
    public Thread syncThread;
    public ExecutorService executor;
    public Boolean keyCached;
    public enum PIN_CRUD_TYPE{
        CREATE,
        SALT_ROTATE,
        CHANGE,
        DELETE;

        /**
         * Returns a new array on every call, in declaration order, so callers may modify it.
         */
        public static PIN_CRUD_TYPE[] all(){
            return new PIN_CRUD_TYPE[]{CREATE, SALT_ROTATE, CHANGE, DELETE};
        }
    }

    /**
     * Runs only when online, a vault is loaded, the vault has no PIN, and its PIN data is still
     * flagged as possibly out of step with the server and holds a device key. All failures,
     * including the rethrow below, end in the outer catch, so this method never throws.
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
                    // The fresh ticket must be set on NksClient before the single retry, or the
                    // retry reuses the expired one.
                    NksClient.getInstance().setServiceTicket(ticket);
                    this.deletePINFromNks(pinData.getDeviceKey());

                } catch (AuthExpireException ex2) {
                    handleAuthExpired();
                    throw ex2;
                }
            } catch (NAGUIDMismatchException e) {
                // A NAGUID mismatch drops the local PIN secrets instead of retrying.
                this.clearPinSecrets();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }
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
     * The local save comes first and sets the possible-mismatch flag (see savePINData), so if the
     * server call below fails, the flag is still set for refreshPinSession. savePINData swallows
     * its own errors, so the server call runs even if the local save failed.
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
                // Unlike refreshPinSession, a second auth expiry here reaches the caller, after
                // the same vault message 2 that deletePINFromNks sends on a NAGUID mismatch.
                this.broadcastVaultMessage(2);
                throw ex2;
            }
        }
    }

    /**
     * Returns true only when the cached Vault deserializes and testEncryptionKey accepts it. A
     * rejected key clears this.vault and throws InvalidVaultPasswordException. The file and
     * deserialization errors caught below are logged and give false. A failure inside readObject
     * leaves this.vault as it was.
     */
    public final boolean restoreVaultFromCache2() throws InvalidVaultPasswordException, VaultException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException, RatingThresholdException, AuthExpireException {
        ObjectInputStream os = null;
        LoggingController.log(Level.INFO, this.getClass().getName(), "restoreVaultFromCache", "restoreVaultFromCache()");

        boolean decrypted = false;
        try {
            os = new CacheObjectInputStream(this.context.openFileInput(this.getDataFileName()));
            this.vault = (Vault)os.readObject();
            decrypted = this.testEncryptionKey();
            if(!decrypted) {
                this.vault = null;
                LoggingController.log(Level.INFO, this.getClass().getName(), "restoreVaultFromCache", "Cannot decrypt Vault Data!");
                throw new InvalidVaultPasswordException("Cannot decrypt Vault Data!");
            }

            // The user id is published only after the key check has passed.
            IdscPreference.setUserId(this.vault.getUserId());
            this.vault.correctPropertiesPostDeSerialization();

        } catch (FileNotFoundException ex) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "restoreVaultFromCache", String.format("restoreVaultFromCache(): FileNotFoundException: %s", new Object[]{ex.getMessage()}));
            String.format("restoreVaultFromCache(): FileNotFoundException: %s", ex.getMessage());
        } catch (StreamCorruptedException ex) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "restoreVaultFromCache", String.format("restoreVaultFromCache(): StreamCorruptedException: %s", new Object[]{ex.getMessage()}));
            String.format("restoreVaultFromCache(): StreamCorruptedException: %s", ex.getMessage());
        } catch (IOException ex) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "restoreVaultFromCache", String.format("restoreVaultFromCache(): IOException: %s", new Object[]{ex.getMessage()}));
            String.format("restoreVaultFromCache(): IOException: %s", ex.getMessage());
        } catch (ClassNotFoundException ex) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "restoreVaultFromCache", String.format("restoreVaultFromCache(): ClassNotFoundException: %s", new Object[]{ex.getMessage()}));
            String.format("restoreVaultFromCache(): ClassNotFoundException: %s", ex.getMessage());
        } catch (IllegalArgumentException ex) {
            LoggingController.log(Level.INFO, this.getClass().getName(), "restoreVaultFromCache", String.format("restoreVaultFromCache(): IllegalArgumentException: %s", new Object[]{ex.getMessage()}));
            String.format("restoreVaultFromCache(): IllegalArgumentException: %s", ex.getMessage());
        } finally {
            // The stream is closed on every path, including the InvalidVaultPasswordException
            // throw.
            if(os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    LoggingController.log(Level.INFO, this.getClass().getName(), "restoreVaultFromCache", String.format("restoreVaultFromCache(): close persistence file failed: %s", new Object[]{ex.getMessage()}));
                    String.format("restoreVaultFromCache(): close persistence file failed: %s", ex.getMessage());
                }
            }

        }

        String.format("restoreVaultFromCache() return %s", new Object[]{Boolean.valueOf(decrypted)});
        return decrypted;
    }

    /**
     * Deletes the stored keys that openVaultUsingKeyStore reads, so that method fails afterwards
     * until keys are stored again.
     */
    public final void resetKeyStore() {
        String prefNameData = VaultKeys.getDataPrefName();
        String prefNamePass = VaultKeys.getPasswordPrefName();
        VaultKeys.deleteVaultKeys(prefNameData, prefNamePass);
    }

    /**
     * The counter cycles through 0..49: 48 becomes 49, and 49 goes back to 0.
     */
    public final void incrementOxygenCall() {
        int oxygenCal = ConfigurationManager.getInstance().getOxygenCall();
        if(oxygenCal == 49) {
            ConfigurationManager.getInstance().setOxyegenCall(0);
        } else {
            ++oxygenCal;
            ConfigurationManager.getInstance().setOxyegenCall(oxygenCal);
        }
        String.format("Oxygen Call Count : %s", String.valueOf(oxygenCal));

    }
    @Override
    public boolean onMessagePending(String clientId, int revision, int portionSize) {
        String.format("onMessagePending(%s, %d, %d)", new Object[]{clientId, Integer.valueOf(revision), Integer.valueOf(portionSize)});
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
            // Exact text match. TextUtils.equals treats a null message as no match. The sync
            // thread is stopped before the PIN is removed. PIN removal is best effort, and message
            // 2 is sent even if it fails.
            if(TextUtils.equals(ex.getMessage(), "Decrypt challenge failed.")){
                if(this.vaultOpen){
                    this.stopSyncThread2();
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

    @Override
    public void openVault(SecureString vaultPassword) throws InvalidVaultPasswordException, VaultNotFoundException, IOException, VaultException, RatingThresholdException, AuthExpireException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException {
        // The open flag is cleared before the new password is stored, so the vault reads as closed
        // while openVault3 runs.
        this.vaultOpen = false;
        this.vaultPassword = vaultPassword;
        this.openVault3();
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
            ed.getMessage();
            throw ed;
        }

        SecureBinary encryptionKey = new SecureBinary(encryptionKeyBytes);
        SecureBinary obfuscationKey = new SecureBinary(obfuscationKeyBytes);
        SecureBinary challengeKey = new SecureBinary(deviceKeyBytes);

        deviceKey = challengeKey;
        vaultKey = encryptionKey;
        backupKey = obfuscationKey;
        // keyCached stays true even if the method later throws AccountNotExistException.
        this.keyCached=true;
        if (restoreCachedVault()){
            this.vault=hydrateLocalVault2();
        } else{
            try {
                this.openVault3();
            } catch (InvalidVaultPasswordException | VaultNotFoundException | PINInCorrectException | PINInCorrectAttemptsExceededException e) {
                e.getLocalizedMessage();
            }

        }
        if (this.vault == null) {
            throw new AccountNotExistException("Local Vault not found");
        }
        this.startVault();

    }

    @Override
    public void openVaultUsingPin(SecureString PIN) throws RatingThresholdException, PINInCorrectException, IOException, AuthExpireException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException, VaultException {
        // A local vault must exist before the PIN is used. The PIN alone cannot open anything
        // without it.
        if ((this.vault = this.hydrateLocalVault2())==null)
            throw new AccountNotExistException("Local Vault not found");
        SecureBinary[] keys= this.getKeysUsingPin(PIN);


        // getKeysUsingPin must return at least two keys: index 0 is the device key and index 1 is
        // the vault key. If a later step throws, these fields are already replaced but vaultOpen
        // is left unchanged.
        this.deviceKey=keys[0];
        this.vaultKey=keys[1];
        this.getObfuscationKey(vaultKey);

        // Runs only after the PIN has produced the keys. vaultOpen is set only once this and the
        // earlier steps succeed.
        postEkc(PIN,PIN_CRUD_TYPE.SALT_ROTATE);
        IdscPreference.setUserId(this.vault.getUserId());
        this.pin = PIN;
        this.vaultOpen = true;
        this.startVault();

    }
    public final void clearVaultCache() {
        String[] files = this.context.getFilesDir().list();
        int i = 0;

        for(int arrayLen = files.length; i < arrayLen; ++i) {
            String fileName = files[i];
            // Removes every file in the app files directory whose name contains the current NA
            // GUID, whether or not it is a cache file.
            if(fileName.contains(IdscPreference.getNaGuid())) {
                this.context.deleteFile(fileName);
                String.format("%s Removed!", new Object[]{fileName});
                LoggingController.log(Level.INFO, this.getClass().getName(), "clearCache", "local cache removed.");
            }
        }

        LoggingController.log(Level.INFO, this.getClass().getName(), "clearCache", "Finished removing all Vault cache files.");
        SharedPreferences prefs = this.context.getSharedPreferences("backup.pref", 0);
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        preferencesEditor.clear();
        // commit() writes synchronously, so the cleared backup preferences are on disk before this
        // method returns.
        preferencesEditor.commit();
    }

    public final void savePINData(PINData data) {
        try {
            // The flag is set on the caller's object before storing, so the stored data always
            // carries it.
            data.setPossibleServerPinDataMismatch(true);
            this.storePinData(data);
        } catch (Exception ex) {
        }

    }

    public final void clearEncryptedPIN() {
        FingerprintAuthenticator fingerprintAuthenticator = new FingerprintAuthenticator(null);
        String naID = IdscPreference.getNA();
        // The fingerprint key, the encrypted PIN and its IV are removed together, and only when an
        // encrypted PIN is stored under "<NA>_encryptedPIN". The IV is stored under "<NA>_IV".
        if(ConfigurationManager.getInstance().getEncryptedPIN(naID + "_encryptedPIN") != null) {
            fingerprintAuthenticator.deleteKey(naID + "_encryptedPIN");
            ConfigurationManager.getInstance().setEncryptedPIN((byte[])null, naID + "_encryptedPIN");
            ConfigurationManager.getInstance().setEncryptionIV((byte[])null, naID + "_IV");
        }

    }

    public final void incrementSsoCall() {
        // Same 0..49 cycle as incrementOxygenCall.
        int ssoCal = ConfigurationManager.getInstance().getSSOCall();
        if(ssoCal == 49) {
            ConfigurationManager.getInstance().setSSOCall(0);
        } else {
            ++ssoCal;
            ConfigurationManager.getInstance().setSSOCall(ssoCal);
        }
        String.format("Sso Call Count : %s", String.valueOf(ssoCal));

    }

    /**
     * Local PIN secrets are cleared after a successful server delete, and also when the account
     * does not exist. A NAGUID mismatch rethrows without clearing them. Other exceptions, such as
     * AuthExpireException, pass through untouched so callers can retry with a new ticket.
     */
    public final void deletePINFromNks(SecureString pin) throws PINInCorrectException, IOException, RatingThresholdException, NAGUIDMismatchException, ServerSideException, AccountNotExistException, AuthExpireException {
        try {
            NksClient.getInstance().delete(pin.toString());
            this.clearPinSecrets();

        } catch (NAGUIDMismatchException ex2) {
            String.format("deletePIN - NAGUIDMismatchException, means some data inconsistency, NA logout user, NKS returned: %s", new Object[]{ex2.getMessage()});
            this.broadcastVaultMessage(2);
            throw ex2;
        } catch (AccountNotExistException ex3) {
            String.format("deletePINFromNKS - AccountNotExistException, NKS returned: %s", new Object[]{ex3.getMessage()});
            this.clearPinSecrets();
            throw ex3;
        }
    }

    /**
     * Tokens containing "DatastoreToken" are sent as the auth cookie, and all others as the auth
     * token. Both token and session must be non-null.
     */
    public final void setAuthCredential(String token) {
        if (token.contains("DatastoreToken")) {
            session.setAuthCookie(token);
        } else {
            session.setAuthToken(token);
        }
    }

}
