package com.lanretro.idsc;

import android.content.Context;

import app.security.IdsafeUtils;
import app.security.RateLimiter;

import com.google.common.base.Strings;
import com.lanretro.android.mid.FingerprintManager;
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
import com.lanretro.idsc.messages.IDSC;
import com.lanretro.nks.NksClient;
import com.lanretro.oxygen.rest.accounts.messages.SsoConsts;
import com.lanretro.secureenclave.KeyDataException;
import com.lanretro.sso.data.AclItem;
import com.lanretro.vault.VaultClient;
import com.lanretro.vault.VaultClientFactory;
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

import oxygen.client.OxygenClient;
import sso.account.AccountClient;

/**
 * IdscClient implementation to communicate with the Identity Safe server.
 * It routes the calls to VaultClient, OxygenClient and the SSO account client.
 */

public class IdscClientImpl implements IdscClient {

    public final Context context;
    public VaultClient vaultClient;
    public long userId = -1;
    public static final SsoConsts.SsoId DEFAULT_ACL_SETTINGS = SsoConsts.SsoId.newBuilder().build();

    public final RateLimiter loginThreshold;
    public final RateLimiter retrieveSTThreshold;

    public OxygenClient oxygenClient;
    public String sessionToken;
    public String sessionSecret;
    public NksClient nksClient;
    public static int vaultSyncLimit = 50;
    public static int retrieveSTLimit = 100;

    public IdscClientImpl(Context context) {

        this.context = context;
        userId = IdscPreference.getUserId();
        IdsafeUtils.init(context);
        vaultClient = VaultClientFactory.getVaultClient(context, this, VaultClientFactory.VaultClientType.ONLINE_VAULT);
        loginThreshold = new RateLimiter();
        retrieveSTThreshold = new RateLimiter();
        setVaultSyncThreshold(600000l, vaultSyncLimit);
        setRetrieveSTThreshold(3600000l, retrieveSTLimit);
    }

//   To create SSO client
    public final AccountClient createSsoClient() {

        AccountClient accountClient = new AccountClient(IdscProperties.getSsoURL(), IdscProperties
                .getClientId());
        accountClient.addAclItem(new AclItem(DEFAULT_ACL_SETTINGS.getOXYGENACLGUID(), (int) Math
                .pow(2.0, SsoConsts.AclBit.ACL_REGISTER_MACHINE.getNumber())));
        int idscAcl = SsoConsts.AclBit.ACL_DATASTORE_READ.getNumber() |
                SsoConsts.AclBit.ACL_DATASTORE_WRITE.getNumber();
        accountClient.addAclItem(new AclItem(IDSC.ACLConsts.getDefaultInstance().getIDSCACLGUID
                (), idscAcl));
        return accountClient;
    }

//    This function returns machine ID
    public String getMachineId() {
        FingerprintManager manager = FingerprintManager.getInstance();
        return manager.getMid().toString();
    }

    //    This function returns NKS client
    public synchronized NksClient getNksClient() {
        if (nksClient == null) {
            nksClient = NksClient.getInstance();
        }
        return nksClient;
    }

    @Override
    public void clearLLT(String authorization) {
        IdscPreference.setRefreshToken("");
    }

//    This function is responsible for closing Vault Client.
    @Override
    public void closeVault() {
        vaultClient.closeVault();
        oxygenClient = null;
        sessionToken = null;
        sessionSecret = null;

    }

//    This function creates an object in Vault
    @Override
    public boolean create(IdscObject object) {
        return vaultClient.addObject(object);
    }

//    This function creates multiple objects at once in Vault
    @Override
    public boolean createMultiple(List<IdscObject> objects) {
        return vaultClient.addMultipleObject(objects);
    }

//    This function deletes vault object
    @Override
    public boolean delete(IdscObject object) {
        return vaultClient.deleteObject(object);
    }

//    This function deletes the PIN associated with user
    @Override
    public void deletePIN() throws InvalidKeyException, RatingThresholdException, IOException,
            AuthExpireException, NAGUIDMismatchException, PINInCorrectException,
            AccountNotExistException, ServerSideException {
        vaultClient.deletePIN();
    }

    @Override
    public LoginResult extendSession() throws IOException, RatingThresholdException {
        return null;
    }

//    This function forces a sync with the Vault server
    @Override
    public boolean forceSync() throws RatingThresholdException, AuthExpireException, VaultException,
            InvalidVaultPasswordException, IOException, VaultNotFoundException,
            PINInCorrectException, NAGUIDMismatchException, AccountNotExistException,
            ServerSideException, PINInCorrectAttemptsExceededException {
        return vaultClient.forceSync();
    }

//    This function returns address available in Vault
    @Override
    public synchronized List<Address> getAddresses() {
        return vaultClient.getAddresses();
    }

//    This function returns associated URL in Vault
    @Override
    public List<AssociatedUrl> getAssociatedUrl() {
        return vaultClient.getAssociatedUrl();
    }

//    This function returns authenticator object list in Vault
    @Override
    public List<Authenticator> getAuthenticator() {
        return vaultClient.getAuthenticator();
    }

//    This function returns bank account list in Vault
    @Override
    public synchronized List<Wallet> getBankAccounts() {
        return vaultClient.getBankAccounts();
    }

//    This function returns Challenge Derived key
    @Override
    public synchronized SecureBinary getChallengeDerivedKey() throws InvalidKeyException,
            RatingThresholdException, IOException, VaultException, AuthExpireException {
        return vaultClient.getChallengeDerivedkey();
    }

//    This function returns Credit Card details from Vault
    @Override
    public synchronized List<Wallet> getCreditCards() {
        return vaultClient.getCreditCards();
    }

//   This function returns deleted unknown breach object list from Vault
    @Override
    public List<DeletedUnknownBreach> getDeletedUnknownBreach() {
        return vaultClient.getDeletedUnknownBreach();
    }

//    This function returns device key
    @Override
    public String getDeviceKey() {
        return vaultClient.getDeviceKey();
    }

    @Override
    public List<File> getFile() {
        return vaultClient.getFile();
    }

//    This function returns list of identities available in Vault
    @Override
    public synchronized List<Identity> getIdentities() {
        return vaultClient.getIdentities();
    }

//    This function returns encryption key from Vault
    @Override
    public synchronized SecureBinary getKey() throws VaultException, InvalidVaultPasswordException,
            PINInCorrectException, NAGUIDMismatchException, AccountNotExistException,
            ServerSideException, PINInCorrectAttemptsExceededException, RatingThresholdException,
            IOException, AuthExpireException {
        SecureBinary secureBinary = vaultClient.getKey();
        return secureBinary.range(0, secureBinary.getData().length);
    }

//    This function returns login history
    @Override
    public List<LoginHistory> getLoginHistory() {
        return vaultClient.getLoginHistory();
    }

//    This function returns properties related to login ignoring breach
    @Override
    public List<LoginIgnoredBreaches> getLoginIgnoredBreaches() {
        return vaultClient.getLoginIgnoredBreaches();
    }

//    This function returns login details like username and password
    @Override
    public synchronized List<Login> getLogins() {
        return vaultClient.getLogins();
    }

//    This function returns notes from Vault
    @Override
    public synchronized List<Note> getNotes() {
        return vaultClient.getNotes();
    }

//    This function returns OBFUSCATION key
    @Override
    public synchronized SecureBinary getObfuscationKey(SecureBinary deviceKey) throws
            VaultException {
        SecureBinary secureBinary = vaultClient.getObfuscationKey(deviceKey);
        return (null == secureBinary ? null : secureBinary.range(0, secureBinary.getData()
                        .length));
    }

//    This function returns online payment services
    @Override
    public synchronized List<Wallet> getOnlinePaymentServices() {
        return vaultClient.getOnlinePaymentServices();
    }

//    This function returns Oxygen Client object
    @Override
    public synchronized OxygenClient getOxygenClient() {
        if (oxygenClient == null) {
            oxygenClient = new OxygenClient(this);
        }

        return oxygenClient;
    }

//    This function returns Password breached object from Vault
    @Override
    public List<PasswordBreaches> getPasswordBreaches() {
        return vaultClient.getPasswordBreaches();
    }

    @Override

    public String getST(String tokenDomain) throws IOException, AuthExpireException,
            RatingThresholdException {
        return null;
    }

//    This function returns list of tags
    @Override
    public List<Tags> getTags() {
        return vaultClient.getTags();
    }

//    This function returns user ID
    @Override
    public long getUserID() {
        return userId;
    }

//    This function returns Vault password Hint
    @Override
    public String getVaultPasswordHint() {

        return vaultClient.getPasswordHint();
    }

//    This function returns vault version
    @Override
    public long getVaultVersion() {

        return vaultClient.getVaultVersion();
    }

//    This function returns vault version E-TAG
    @Override
    public String getVaultVersionETag() {

        return vaultClient.getVaultVersionETag();
    }

//    This function returns list of wallets in Vault
    @Override
    public synchronized List<Wallet> getWallets() {

        return vaultClient.getWallets();
    }

//     This function returns if local cache has content or not
    @Override
    public boolean hasCache(String message) {
        return vaultClient.hasCache();
    }

//    This function returns if PIN has been set or not
    @Override
    public boolean hasPIN() {
        return vaultClient.hasPIN();
    }

//   This function returns if Refresh Token is generated or not
    @Override
    public boolean hasRefreshToken(String accessToken) {

        String na = IdscPreference.getNA();
        String refreshToken = IdscPreference.getRefreshToken();
        return !(Strings.isNullOrEmpty(na) || Strings.isNullOrEmpty(refreshToken));
    }

//    This function returns if an account exists or not
    @Override
    public boolean isNortonAccountExist(String email) throws IOException {
        return createSsoClient().checkAccountExists(email).data.exists;
    }

//    This function returns if saved Vault is dirty or not
    @Override
    public boolean isVaultDirty() {
        return vaultClient.isVaultDirty();
    }

//    This function returns if Vault is empty or not
    @Override
    public boolean isVaultEmpty() throws IOException, AuthExpireException {
        return !vaultClient.hasVault();
    }

//    This function merges saved back Vault with local Vault
    @Override
    public void mergeBackup(Vault vault) {
        vaultClient.mergeBackup(vault);
    }

//    This function opens the Vault
    @Override
    public void openVault(SecureString secVaultPassword) throws VaultException,
            InvalidVaultPasswordException, IOException, VaultNotFoundException, IdscException,
            AuthExpireException, PINInCorrectException, NAGUIDMismatchException,
            AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException {
        vaultClient.openVault(secVaultPassword);
    }

//    This function opens the vault using the key store
    @Override
    public void openVaultUsingKeyStore() throws RatingThresholdException, IOException,
            AuthExpireException, NAGUIDMismatchException, AccountNotExistException,
            ServerSideException, VaultException, KeyDataException {
        vaultClient.openVaultUsingKeyStore();
    }

//    This function opens the vault using PIN
    @Override
    public void openVaultUsingPin(SecureString pin) throws RatingThresholdException,
            PINInCorrectException, IOException, AuthExpireException, NAGUIDMismatchException,
            AccountNotExistException, ServerSideException,
            PINInCorrectAttemptsExceededException, VaultException {
        vaultClient.openVaultUsingPin(pin);
    }

//    This function purges local cache
    @Override
    public void purgeCache(String nyeId) {
        closeVault();
        if (!nyeId.equals("0")) {
            vaultClient.clearCache(nyeId);
        }
        IdscPreference.setRefreshToken("");
        IdscPreference.setUserId(-1L);
        IdscPreference.setNaGuid("");
        IdscPreference.setNA("");
    }

//    This function creates the vault with the given password and hint
    @Override
    public void register(SecureString password, String passwordHint) throws IOException,
            VaultException, RatingThresholdException, InvalidVaultPasswordException,
            AuthExpireException {
        SecureString secureString = new SecureString(password.toString());
        vaultClient.createVaultV2(secureString, passwordHint);
    }

//    This function registers PIN
    @Override
    public int registerPin(SecureString secPin) throws
            IOException, VaultException, RatingThresholdException, AuthExpireException,
            InvalidKeyException, NAGUIDMismatchException, PINInCorrectException,
            AccountNotExistException, ServerSideException {
        return vaultClient.createPin(secPin);
    }

//    This function replaces local Vault backup with passed Vault object
    @Override
    public void replaceBackup(Vault vault) {
        vaultClient.replaceBackup(vault);
    }

    @Override
    public boolean resetPassword(String nortonAccount) throws IOException {
        return false;
    }

//    This function resets the Vault
    @Override
    public boolean resetVault() throws IOException, VaultException, RatingThresholdException,
            AuthExpireException {
        return vaultClient.resetVault();
    }

//    This function resets vault password
    @Override
    public boolean resetVaultPassword(SecureString oldPassword, String oldPasswordHint,
                                      SecureString newPassword, SecureString confirmedNewPassword,
                                      byte[] vaultVersionEtag) throws Exception {
        return vaultClient.resetVaultPassword(oldPassword, oldPasswordHint, newPassword,
                confirmedNewPassword, vaultVersionEtag);
    }

//    This function sets empty cookie
    @Override
    public void setEmptyAuthCookie() {
        vaultClient.setEmptyAuthCookie();
    }

//    This function configures the login rate limit
    @Override
    public void setLoginThreshold(long windowInMillis, long numberOfAllowedAttempts) {
        loginThreshold.configure(windowInMillis, numberOfAllowedAttempts);
    }

//    This function configures the retrieve ST rate limit
    @Override
    public void setRetrieveSTThreshold(long windowInMillis, long numberOfAllowedAttempts) {
        retrieveSTThreshold.configure(windowInMillis, numberOfAllowedAttempts);
    }

//    This function configures the Vault sync rate limit
    @Override
    public void setVaultSyncThreshold(long windowInMillis, long numberOfAllowedAttempts) {
        vaultClient.setVaultSyncThreshold(windowInMillis, numberOfAllowedAttempts);
    }

//    This function signs up for an account
    @Override
    public boolean signUp(String email, String password, String firstName, String lastName,
                          String countryCode, Boolean marketing) throws IOException,
            RatingThresholdException {

        String language = IdsafeUtils.defaultLanguage();
        return createSsoClient().createAccount(email, password, firstName, lastName, countryCode,
                language);
    }

//    This function updates an object in Vault
    @Override
    public boolean update(IdscObject object) {
        return vaultClient.updateObject(object);
    }

//    This function validates vault password
    @Override
    public boolean validateVaultPassword(SecureString password) throws VaultException,
            InvalidVaultPasswordException {
        return vaultClient.validateVaultPassword(password);
    }

}
