/*
 * Abstract base for vault clients. It holds the Android context, the IdscClient and the vault
 * state in public fields: the opened vault, password, keys, hint, PIN and salt. It declares the
 * operations a concrete client supplies: opening and creating the vault, syncing, adding, updating
 * and deleting items, typed item queries, cache handling, password reset and key retrieval. Only
 * getPasswordHint and setVaultSyncThreshold have bodies here. The constructor builds the sync
 * RateLimiter, so the throttle can be configured right after construction.
 */
package com.lanretro.vault;

import android.content.Context;

import app.security.RateLimiter;

import com.lanretro.idsc.IdscClient;
import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.idsc.data.type.SecureString;
import com.lanretro.idsc.exception.AccountNotExistException;
import com.lanretro.idsc.exception.AuthExpireException;
import com.lanretro.idsc.exception.NAGUIDMismatchException;
import com.lanretro.idsc.exception.PINInCorrectAttemptsExceededException;
import com.lanretro.idsc.exception.PINInCorrectException;
import com.lanretro.idsc.exception.RatingThresholdException;
import com.lanretro.idsc.exception.ServerSideException;
import com.lanretro.secureenclave.KeyDataException;
import com.lanretro.vault.data.Address;
import com.lanretro.vault.data.AssociatedUrl;
import com.lanretro.vault.data.Authenticator;
import com.lanretro.vault.data.DeletedUnknownBreach;
import com.lanretro.vault.data.File;
import com.lanretro.vault.data.Identity;
import com.lanretro.vault.data.IdscObject;
import com.lanretro.vault.data.Login;
import com.lanretro.vault.data.LoginHistory;
import com.lanretro.vault.data.LoginIgnoredBreaches;
import com.lanretro.vault.data.Note;
import com.lanretro.vault.data.PasswordBreaches;
import com.lanretro.vault.data.Tags;
import com.lanretro.vault.data.Vault;
import com.lanretro.vault.data.Wallet;
import com.lanretro.vault.exception.InvalidVaultPasswordException;
import com.lanretro.vault.exception.VaultException;
import com.lanretro.vault.exception.VaultNotFoundException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.List;

/**
 * Interface for services used to implement and access the vault.
 */
public abstract class VaultClient {
    public Context context;
    public IdscClient idscClient;
    /**
     * Null until a subclass assigns it; vaultPassword, the three key fields and salt also start
     * null, so readers must handle null before a vault is opened or created.
     */
    public Vault vault = null;
    public SecureString vaultPassword = null;
    public boolean opened = false;
    public SecureBinary vaultKey = null;
    public SecureBinary backupKey = null;
    public SecureBinary deviceKey = null;
    /**
     * Starts empty, so getPasswordHint returns an empty string rather than null until a hint is
     * assigned.
     */
    public String passwordHint = "";
    /**
     * No initializer, so it is null by default like the key fields.
     */
    public SecureString pin;
    public RateLimiter syncThrottle = null;
    public byte[] salt = null;
    
    /**
     * Keeps both arguments as given and creates a RateLimiter per client, so each client throttles
     * its own syncs.
     */
    public VaultClient(Context context, IdscClient idscClient) {
        this.context = context;
        this.idscClient = idscClient;
        this.syncThrottle = new RateLimiter();
    }
    
    /**
     * Declares both password and server-side failures, so callers must tell a wrong vault password
     * (InvalidVaultPasswordException) apart from PIN, account and rating-threshold errors.
     */
    public abstract void openVault(SecureString password)
            throws InvalidVaultPasswordException, VaultNotFoundException, IOException,
            VaultException, RatingThresholdException, AuthExpireException, PINInCorrectException,
            NAGUIDMismatchException, AccountNotExistException, ServerSideException,
            PINInCorrectAttemptsExceededException;
    
    /**
     * Declares the same exceptions as openVault except VaultNotFoundException, so callers can
     * share most of their handling.
     */
    public abstract SecureBinary getKey()
            throws VaultException, InvalidVaultPasswordException, PINInCorrectException,
            NAGUIDMismatchException, AccountNotExistException, ServerSideException,
            PINInCorrectAttemptsExceededException, RatingThresholdException, IOException,
            AuthExpireException;
    
    public abstract boolean hasVault()
            throws IOException, AuthExpireException;
    
    public abstract void createVault(SecureString vaultPassword, String passwordHint)
        throws IOException, VaultException, RatingThresholdException, AuthExpireException;
	
	/**
	 * Same parameters and exceptions as createVault, so a caller can switch between the two
	 * without changing its error handling.
	 */
	public abstract void createVaultV2(SecureString vaultPassword, String passwordHint)
        throws IOException, VaultException, RatingThresholdException, AuthExpireException;
	
    /**
     * Declares exactly the exceptions openVault does, so handling written for opening also covers
     * a sync.
     */
    public abstract boolean forceSync()
        throws AuthExpireException, RatingThresholdException, VaultException,
        InvalidVaultPasswordException, IOException, VaultNotFoundException,
        PINInCorrectException, NAGUIDMismatchException, AccountNotExistException,
        ServerSideException, PINInCorrectAttemptsExceededException;
    
    /**
     * Item changes report their outcome as a boolean and declare no checked exceptions.
     */
    public abstract boolean addObject(IdscObject object);

    public abstract boolean addMultipleObject(List<IdscObject> objectList);

    public abstract boolean updateObject(IdscObject object);
    
    public abstract boolean deleteObject(IdscObject object);

    public abstract List<Login> getLogins();
   
    public abstract List<Wallet> getWallets();
    
    public abstract List<Note> getNotes();
    
    /**
     * Credit cards, bank accounts and online payment services are all returned as Wallet lists,
     * the same type getWallets returns.
     */
    public abstract List<Wallet> getCreditCards();

    public abstract List<Wallet> getBankAccounts();

    public abstract List<Wallet> getOnlinePaymentServices();

    public abstract List<Address> getAddresses();

    public abstract List<File> getFile();
    
    public abstract List<Authenticator> getAuthenticator();
        
    public abstract List<Identity> getIdentities();
    
    public abstract List<DeletedUnknownBreach> getDeletedUnknownBreach();
    
    public abstract List<PasswordBreaches> getPasswordBreaches();

    public abstract List<Tags> getTags();
    
    public abstract List<AssociatedUrl> getAssociatedUrl();

    public abstract List<LoginHistory> getLoginHistory();
    
    public abstract List<LoginIgnoredBreaches> getLoginIgnoredBreaches();
    
    public abstract boolean isVaultOpen();

    public abstract String getVaultVersionETag();
    
    public abstract long getVaultVersion();
    
    public abstract void closeVault();
        
    /**
     * Unlike openVault, resetVault declares no password or PIN exceptions.
     */
    public abstract boolean resetVault()
            throws VaultException, RatingThresholdException, IOException, AuthExpireException;

    public abstract boolean isVaultDirty();

    public abstract void replaceBackup(Vault remoteVault);
    
    public abstract void mergeBackup(Vault remoteVault);
    
    public abstract boolean hasCache();
	
    public abstract void clearCache(String vaultBackupFilePath);

    public abstract void setEmptyAuthCookie();
    
    /**
     * Deprecated PIN operations; callers get a deprecation warning, and openVaultUsingKeyStore
     * declares no PIN exceptions.
     */
    @Deprecated
    public abstract int createPin(SecureString authcookie)
            throws RatingThresholdException, IOException, AuthExpireException,
            NAGUIDMismatchException, PINInCorrectException, AccountNotExistException,
            ServerSideException, InvalidKeyException, VaultException;

    @Deprecated
    public abstract void deletePIN()
            throws InvalidKeyException, RatingThresholdException, IOException,
            AuthExpireException, NAGUIDMismatchException, PINInCorrectException,
            AccountNotExistException, ServerSideException;

    @Deprecated
    public abstract boolean hasPIN();
    
    @Deprecated
    public abstract void openVaultUsingPin(SecureString password)
            throws RatingThresholdException, PINInCorrectException, IOException, AuthExpireException,
            NAGUIDMismatchException, AccountNotExistException, ServerSideException,
            PINInCorrectAttemptsExceededException, VaultException;   

    /**
     * Returns a String, whereas the deviceKey field holds a SecureBinary.
     */
    public abstract String getDeviceKey();

    public String getPasswordHint() {
        return passwordHint;
    }

    /**
     * Passes both arguments unchanged to the RateLimiter built in the constructor.
     */
    public void setVaultSyncThreshold(long maxTimes, long timeSpan) {
        syncThrottle.configure(maxTimes, timeSpan);
    }

    public abstract void openVaultUsingKeyStore()
        throws RatingThresholdException, IOException, AuthExpireException,
            NAGUIDMismatchException, AccountNotExistException, ServerSideException,
            VaultException, KeyDataException;

    public abstract boolean validateVaultPassword(SecureString currentVaultPassword)
            throws VaultException, InvalidVaultPasswordException;

    /**
     * Declares plain Exception, so callers must catch Exception; besides the new password and hint
     * it takes the old password, the PIN and a validator byte array.
     */
    public abstract boolean resetVaultPassword(SecureString newVaultPassword,
            String hint, SecureString oldVaultPassword, SecureString pin, byte[] vaultValidator)
                    throws Exception;

    public abstract SecureBinary getChallengeDerivedkey() 
            throws VaultException, RatingThresholdException, AuthExpireException, 
            InvalidKeyException, IOException;

    /**
     * Takes the device key as a parameter instead of reading the deviceKey field.
     */
    public abstract SecureBinary getObfuscationKey(SecureBinary deviceKey) throws VaultException;
}
