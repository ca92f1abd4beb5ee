package com.lanretro.idsc;

import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.idsc.data.type.SecureString;
import com.lanretro.idsc.exception.AccountNotExistException;
import com.lanretro.idsc.exception.AuthExpireException;
import com.lanretro.idsc.exception.IdscException;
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

import oxygen.client.OxygenClient;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.List;

/**
 * The following class represents data stored on the IDSafe cloud. It also
 * provides the capability to persist and retrieve the entire vault.
 */
public interface IdscClient {

    /**
     * The outcome of extendSession(). Only SUCCESS means the session was refreshed. Every failure
     * value is returned rather than thrown, except the exceptions declared on extendSession
     * itself.
     */
    public enum LoginResult {
        SUCCESS, NEED_NA_PASSWORD, GET_LLT_FAILED, GET_TGT_FAILED, GET_ST_FAILED, REACH_RATING_THRESHOLD, NETWORK_ERROR
    }

    /**
     * Registers the vault password and its hint.
     *
     * @param password -
     *            The vault password
     * @param hint -
     *            The vault password hint
     * @throws IOException
     * @throws RatingThresholdException
     *
     */
    public void register(SecureString password, String hint) throws IOException, VaultException, RatingThresholdException, InvalidVaultPasswordException, AuthExpireException;

    /**
     * Limit and period are passed through as given. This interface fixes no unit for them.
     */
    void setLoginThreshold(long limit, long period);

    void setVaultSyncThreshold(long limit, long period);

    void setRetrieveSTThreshold(long limit, long period);

    /**
     * Log in to the IDS Cloud.
     *
     * @return the {@link LoginResult} of the attempt
     * @throws IOException
     * @throws RatingThresholdException
     */
    public LoginResult extendSession() throws IOException, RatingThresholdException;

    /**
     * Returns whether or nor the IDSCloud account with idsName exists.
     *
     * @param idsname -
     *            <p>
     *            Non-lowercased IDSName
     *            </p>
     */
    public boolean isNortonAccountExist(String idsname) throws IOException;

    /**
     * Signup create a new Norton Account.
     *
     * @param nortonAccountUsername - Norton account email
     * @param nortonAccountPassword - Norton account password
     * @param firstName - Norton account first name
     * @param lastName - Norton account last name
     * @param country - Norton account country
     * @param offer - Norton account notification mail setting
     * @return A status that says the signup was successful.
     * @throws IOException
     * @throws RatingThresholdException
     */
    public boolean signUp(String nortonAccountUsername, String nortonAccountPassword, String firstName, String lastName,
                          String country, Boolean offer) throws IOException, RatingThresholdException;

    /**
     * Flush the cache with the given key.
     */
    public void purgeCache(String key);

    /**
    * Checks whether a cache with the given key exists
    */
    public boolean hasCache(String key);

    /**
     * Change the vault password. If error, an exception will be thrown.
     */
    public boolean resetVaultPassword(SecureString oldPassword, String questionID, SecureString newpassword, SecureString confirmpassword, byte[] securityAnswer) throws Exception;

    /**
     * Get an user's L0 password hint.
     */
    public String getVaultPasswordHint();

    /**
     * register pin for local user.
     */
    public int registerPin(SecureString pin) throws IOException, VaultException, RatingThresholdException, AuthExpireException, InvalidKeyException, NAGUIDMismatchException, PINInCorrectException, AccountNotExistException, ServerSideException;

    /**
     * Remove pin info.
     */
    public void deletePIN() throws InvalidKeyException, RatingThresholdException, IOException, AuthExpireException, NAGUIDMismatchException, PINInCorrectException, AccountNotExistException, ServerSideException;

    /**
     * if a user has set PIN
     */
    public boolean hasPIN();

    /**
     * if a user has refresh tokens
     */
    public boolean hasRefreshToken(String machineId);

    /**
     * Clear all LLTs from cache
     */
    public void clearLLT(String machineId);

    /**
     * force vault sync
     */
    public boolean forceSync() throws RatingThresholdException, AuthExpireException, VaultException, InvalidVaultPasswordException, IOException, VaultNotFoundException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException;

    public SecureBinary getChallengeDerivedKey() throws InvalidKeyException, RatingThresholdException, IOException, VaultException, AuthExpireException;

    public SecureBinary getKey() throws VaultException, InvalidVaultPasswordException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException, RatingThresholdException, IOException, AuthExpireException;

    public boolean resetPassword(String naEmail) throws IOException;

    /**
     * Sets an empty auth cookie.
     */
    public void setEmptyAuthCookie();

    public String getST(String url) throws IOException, AuthExpireException, RatingThresholdException;

    public String getDeviceKey();

    public long getUserID();

    public boolean validateVaultPassword(SecureString curPassword) throws VaultException, InvalidVaultPasswordException;

    public void openVault(SecureString password) throws VaultException, InvalidVaultPasswordException, IOException, VaultNotFoundException, IdscException, AuthExpireException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException;

    public void openVaultUsingPin(SecureString pin) throws RatingThresholdException, PINInCorrectException, IOException, AuthExpireException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException, VaultException;

    /**
     * Reaches the server, so it can fail with IOException or AuthExpireException even though it
     * only answers a yes/no question.
     */
    public boolean isVaultEmpty() throws IOException, AuthExpireException;

    public SecureBinary getObfuscationKey(SecureBinary randomKey) throws VaultException;

    public void replaceBackup(Vault backupReplace);

    public void mergeBackup(Vault backupMerged);

    public boolean resetVault() throws IOException, VaultException, RatingThresholdException, AuthExpireException;

    public void openVaultUsingKeyStore() throws IdscException, VaultException, IOException, VaultNotFoundException, AuthExpireException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, KeyDataException;

    public void closeVault();

    /**
     * Checks if the vault has changed since last upload or not.
     */
    public boolean isVaultDirty();

    public long getVaultVersion();

    public String getVaultVersionETag();

    public List<Identity> getIdentities();

    public List<Login> getLogins();

    public List<LoginHistory> getLoginHistory();

    public List<PasswordBreaches> getPasswordBreaches();

    public List<LoginIgnoredBreaches> getLoginIgnoredBreaches();

    public List<DeletedUnknownBreach> getDeletedUnknownBreach();

    public List<Wallet> getWallets();

    public List<Wallet> getCreditCards();

    public List<Wallet> getOnlinePaymentServices();

    public List<Wallet> getBankAccounts();

    public List<Note> getNotes();

    public List<AssociatedUrl> getAssociatedUrl();

    public List<Address> getAddresses();

    public List<Tags> getTags();

    public List<Authenticator> getAuthenticator();

    public List<File> getFile();

    public OxygenClient getOxygenClient();

    /**
     * These return a boolean status instead of throwing. Callers must check it, because a false
     * result raises no exception.
     */
    public boolean create(IdscObject o);

    public boolean update(IdscObject o);

    public boolean delete(IdscObject o);

    /**
     * Takes the whole list in one call. The single boolean result does not say which objects
     * succeeded.
     */
    public boolean createMultiple(List<IdscObject> objects);
}
