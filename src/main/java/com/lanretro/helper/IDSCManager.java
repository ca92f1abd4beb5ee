/*
 * Keeps one shared manager for an unlocked vault: one cache object per vault data type, all built
 * on a client from IdscClientFactory, plus a login status held by the nested IDSC.CLIENT enum
 * singleton. init(context) must run before the first getInstance call, because the constructor
 * runs initState, which uses appContext to get the client and to set the starting status from the
 * stored NA guid's refresh token. openVault or openVaultUsingKeyStore builds fresh caches, opens
 * the vault, and sets VAULT_AUTH_OK only if every checked cache can decrypt. Reads, counts and
 * refreshes depend on that status through isVaultReady. Edit helpers call the owning cache and
 * then have VaultsLoader reload the affected type, and closeVault drops the caches and moves the
 * status back to NA_AUTH_OK.
 */
package com.lanretro.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanretro.helper.VaultsLoader.VaultDataType;
import com.lanretro.idsc.IdscClient;
import com.lanretro.idsc.IdscClientFactory;
import com.lanretro.idsc.IdscPreference;
import com.lanretro.idsc.data.type.SecureString;
import com.lanretro.idsc.exception.AccountNotExistException;
import com.lanretro.idsc.exception.AuthExpireException;
import com.lanretro.idsc.exception.IdscException;
import com.lanretro.idsc.exception.NAGUIDMismatchException;
import com.lanretro.idsc.exception.PINInCorrectAttemptsExceededException;
import com.lanretro.idsc.exception.PINInCorrectException;
import com.lanretro.idsc.exception.RatingThresholdException;
import com.lanretro.idsc.exception.ServerSideException;
import com.lanretro.mobile.idsc.shared.util.Utils;
import com.lanretro.secureenclave.KeyDataException;
import com.lanretro.vault.VaultManager;
import com.lanretro.vault.data.CreditCard;
import com.lanretro.vault.data.IdscObject;
import com.lanretro.vault.data.Note;
import com.lanretro.vault.data.VaultDataObjectEntity;
import com.lanretro.vault.exception.InvalidVaultPasswordException;
import com.lanretro.vault.exception.VaultException;
import com.lanretro.vault.exception.VaultNotFoundException;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import vault.cache.AssociatedUrlCache;
import vault.cache.AuthenticatorCache;
import vault.cache.CreditCardCache;
import vault.cache.DecryptedObjects;
import vault.cache.DeletedUnknownBreachCache;
import vault.cache.FileCache;
import vault.cache.LoginCache;
import vault.cache.LoginHistoryCache;
import vault.cache.LoginIgnoredBreachCache;
import vault.cache.NoteCache;
import vault.cache.PasswordBreachCache;
import vault.cache.VaultCache;
import vault.cache.VaultSnapshotReader;

/**
 * Implements Handler.Callback only for handleMessage. All other state lives in public fields that
 * stay null whenever no vault has been opened.
 */
public class IDSCManager implements Handler.Callback {
    public static final String TAG = "IDSCManager";
    /**
     * Volatile so that getInstance's double-checked locking hands other threads a fully
     * constructed manager, not a partly built one.
     */
    public static volatile IDSCManager instance;
    /**
     * Set only by init and read by initState and by every IdscClientFactory lookup. If it is still
     * null when the first instance is built, the client lookup receives null.
     */
    public static Context appContext;
    /**
     * Each cache field from here through vaultData is null until createCaches runs at the start of
     * an open, and is null again after clearCaches or initState. Methods without their own null
     * check need an open vault first.
     */
    public LoginCache logins;
    public NoteCache notes;
    public IdentityLoader addresses;
    public CreditCardCache creditCards;
    public BankAccountRepository bankAccounts;
    public AssociatedUrlCache associatedUrls;
    public AuthenticatorCache authenticators;
    public TagLoader tags;
    public FileCache files;
    public DeletedUnknownBreachCache deletedUnknownBreaches;
    public PasswordBreachCache passwordBreaches;
    public LoginHistoryCache loginHistory;
    public LoginIgnoredBreachCache loginIgnoredBreaches;
    /**
     * Serves the count methods, getVaultObject and decryptVaultData. The count methods rely only
     * on the isVaultReady check before they use it.
     */
    public VaultSnapshotReader vaultData;
    /**
     * Captured once in initState. createCaches, createItems and getClient use this field, while
     * most other calls fetch a client from the factory each time.
     */
    public IdscClient client;
    /**
     * Holds the stored NA guid when the client has a refresh token for it, and holds an empty
     * string otherwise. initState sets it in both branches.
     */
    public String naGuid;
    public boolean loaded;

    /**
     * The assignments before initState are overwritten where initState sets naGuid, so the first
     * getInstance call also performs the client lookup and the first status change.
     */
    public IDSCManager() {
        this.naGuid = "";
        this.loaded = false;
        initState();
    }

    /**
     * Keeps the application context rather than the caller's, so the static field does not keep an
     * Activity alive.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * The outer check skips the lock once an instance exists. The inner check inside the lock
     * stops two threads that both saw null from each building a manager.
     */
    public static IDSCManager getInstance() {
        if (instance == null) {
            synchronized (IDSCManager.class) {
                if (instance == null) {
                    instance = new IDSCManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns 0 rather than throwing when the vault is not authenticated. Otherwise the count
     * comes from the snapshot reader, not from the NoteCache.
     */
    public int countNotes() {
        if (!isVaultReady()) {
            return 0;
        }
        return this.vaultData.countOf(VaultDataType.NOTES);
    }

    /**
     * Has no isVaultReady check. tags is null until a vault has been opened, so callers must open
     * a vault first.
     */
    public String getTagName(String tagId) {
        return this.tags.getTagName(tagId);
    }

    /**
     * The id is passed to TagLoader.getTagIds, so the result holds whatever that method returns
     * for the item. It has the same open-vault precondition as getTagName.
     */
    public Set<String> getTagIds(String id) {
        return this.tags.getTagIds(id);
    }

    /**
     * Unlike the other counts, it reads the TagLoader's own count and also guards against a
     * missing tag cache.
     */
    public int countTags() {
        if (!isVaultReady()) {
            return 0;
        }
        return this.tags != null ? this.tags.getCount() : 0;
    }

    /**
     * Reads one field, selected by aEnum, of the item at position pos in the type's cache. It
     * throws IllegalStateException when the vault is closed, where the count methods return 0
     * instead.
     */
    public String getItemText(int pos, int aEnum, VaultDataType type) throws IllegalStateException {
        if (!isVaultReady()) {
            throw new IllegalStateException();
        }
        // Only ADDRESSES, WALLET_BANK and TAGS read a cache. Every other type, and a missing cache
        // for those three, yields an empty string.
        switch (type) {
            case LOGINS:
                return "";
            case ADDRESSES:
                return this.addresses != null ? this.addresses.getValue(pos, aEnum) : "";
            case WALLET_CREDIT_CARD:
                return "";
            case WALLET_BANK:
                return this.bankAccounts != null ? this.bankAccounts.getBankField(pos, aEnum) : "";
            case ASSOCIATED_URL:
                return "";
            case AUTHENTICATOR:
                return "";
            case TAGS:
                return this.tags != null ? this.tags.getValue(pos, aEnum) : "";
            case NOTES:
                return "";
            case FILE:
                return "";
            case PASSWORD_BREACHES:
                return "";
            case DELETED_UNKNOWN_BREACH:
                return "";
            case LOGIN_HISTORY:
                return "";
            case LOGIN_IGNORED_BREACHES:
                return "";
            default:
                return "";
        }
    }

    /**
     * Converts the guid to a cache position with findGuid, then reads the field chosen by aEnum.
     * Only ADDRESSES, WALLET_BANK and TAGS return cache data, and every other type always returns
     * an empty string. For example, an address guid that the cache does not hold makes findGuid
     * return null, so the result is an empty string.
     */
    public String getItemField(String guid, int aEnum, VaultDataType type) throws IllegalStateException {
        // Stays null when the type's cache is missing, which sends the ADDRESSES branch to the
        // empty-string return.
        Integer pos = null;
        if (!isVaultReady()) {
            throw new IllegalStateException();
        }
        switch (type) {
            case LOGINS:
                if (this.logins != null) {
                    pos = findGuid(guid, this.logins);
                }
                return "";
            case ADDRESSES:
                if (this.addresses != null) {
                    pos = findGuid(guid, this.addresses);
                }
                if (pos != null) {
                    return this.addresses.getValue(pos, aEnum);
                }
                return "";
            case WALLET_CREDIT_CARD:
                if (this.creditCards != null) {
                    pos = findGuid(guid, this.creditCards);
                }
                return "";
            case WALLET_BANK:
                if (this.bankAccounts != null) {
                    // A local position is used here, so the shared pos variable plays no part in
                    // the bank lookup.
                    Integer intPos = findGuid(guid, this.bankAccounts);
                    if (intPos != null) {
                        return this.bankAccounts.getBankField(intPos, aEnum);
                    }
                    return "";
                }
                return "";
            case ASSOCIATED_URL:
                if (this.associatedUrls != null) {
                    pos = findGuid(guid, this.associatedUrls);
                }
                return "";
            case AUTHENTICATOR:
                if (this.authenticators != null) {
                    pos = findGuid(guid, this.authenticators);
                }
                return "";
            case NOTES:
                if (this.notes != null) {
                    pos = findGuid(guid, this.notes);
                }
                return "";
            case FILE:
                if (this.files != null) {
                    pos = findGuid(guid, this.files);
                }
                return "";
            case PASSWORD_BREACHES:
                if (this.passwordBreaches != null) {
                    pos = findGuid(guid, this.passwordBreaches);
                }
                return "";
            case DELETED_UNKNOWN_BREACH:
                if (this.deletedUnknownBreaches != null) {
                    pos = findGuid(guid, this.deletedUnknownBreaches);
                }
                return "";
            case LOGIN_HISTORY:
                if (this.loginHistory != null) {
                    pos = findGuid(guid, this.loginHistory);
                }
                return "";
            case LOGIN_IGNORED_BREACHES:
                if (this.loginIgnoredBreaches != null) {
                    pos = findGuid(guid, this.loginIgnoredBreaches);
                }
                return "";
            case TAGS:
                if (this.tags != null) {
                    // As with bank accounts, a guid missing from the tag cache gives an empty
                    // string rather than an exception.
                    Integer tagPos = findGuid(guid, this.tags);
                    if (tagPos != null) {
                        return this.tags.getValue(tagPos, aEnum);
                    }
                    return "";
                }
                return "";
            default:
                return "";
        }
    }

    /**
     * Delegates straight to the snapshot reader, so it needs an opened vault, because vaultData is
     * null before createCaches.
     */
    public VaultDataObjectEntity getVaultObject(VaultDataType type, String guid) {
        return this.vaultData.findEntity(type, guid);
    }

    /**
     * Uses a fresh client from the factory and reads no cache, so it works with the vault closed.
     */
    public String getVaultPasswordHint() {
        return IdscClientFactory.getIdscClient(appContext).getVaultPasswordHint();
    }

    public int countCreditCards() {
        if (!isVaultReady()) {
            return 0;
        }
        return this.vaultData.countOf(VaultDataType.WALLET_CREDIT_CARD);
    }

    /**
     * Drops every cache reference, fetches the client again, and sets the status from whether the
     * client holds a refresh token for the stored NA guid. With a token, the status becomes
     * NA_AUTH_OK and naGuid becomes that guid. Without one, the status becomes NOT_LOGIN and
     * naGuid becomes empty.
     */
    public void initState() {
        this.logins = null;
        this.notes = null;
        this.addresses = null;
        this.creditCards = null;
        this.bankAccounts = null;
        this.associatedUrls = null;
        this.authenticators = null;
        this.files = null;
        this.deletedUnknownBreaches = null;
        this.passwordBreaches = null;
        this.loginHistory = null;
        this.loginIgnoredBreaches = null;
        this.tags = null;
        this.vaultData = null;
        // Depends on init having set appContext first.
        this.client = IdscClientFactory.getIdscClient(appContext);
        String guid = IdscPreference.getNA();
        if (this.client.hasRefreshToken(guid)) {
            // Goes through setStatus, so a real change also runs onStatusChange against the
            // previous status.
            IDSC.CLIENT.setStatus(IDSCClientStatus.NA_AUTH_OK);
            this.naGuid = guid;
            return;
        }
        IDSC.CLIENT.setStatus(IDSCClientStatus.NOT_LOGIN);
        this.naGuid = "";
    }

    /**
     * Builds new cache objects on this.client, throwing away any earlier ones. Both open methods
     * call it before opening, so the decryptable checks that follow always see non-null caches.
     */
    public final void createCaches() {
        this.logins = new LoginCache(this.client);
        this.notes = new NoteCache(this.client);
        this.addresses = new IdentityLoader(this.client);
        this.creditCards = new CreditCardCache(this.client);
        this.bankAccounts = new BankAccountRepository(this.client);
        this.associatedUrls = new AssociatedUrlCache(this.client);
        this.authenticators = new AuthenticatorCache(this.client);
        this.files = new FileCache(this.client);
        this.deletedUnknownBreaches = new DeletedUnknownBreachCache(this.client);
        this.passwordBreaches = new PasswordBreachCache(this.client);
        this.loginHistory = new LoginHistoryCache(this.client);
        this.loginIgnoredBreaches = new LoginIgnoredBreachCache(this.client);
        this.tags = new TagLoader(this.client);
        this.vaultData = new VaultSnapshotReader(this.client);
    }

    /**
     * Checks only the in-memory status enum and never asks the client. This makes it cheap, but it
     * reflects only what the last setStatus recorded.
     */
    public boolean isVaultReady() {
        return IDSC.CLIENT.isVaultAuthenticated();
    }

    /**
     * Asks the server-backed client directly and can throw on I/O failure or an expired login. It
     * does not depend on the local status.
     */
    public boolean isVaultEmpty() throws IOException, AuthExpireException {
        return IdscClientFactory.getIdscClient(appContext).isVaultEmpty();
    }

    /**
     * Returns false for an empty guid, a closed vault, or a type outside the switch. When the
     * type's cache exists, the answer is whether that cache's indexOf finds the guid.
     */
    public boolean containsItem(String guid, VaultDataType type) {
        if (!TextUtils.isEmpty(guid) && getInstance().isVaultReady()) {
            // A missing cache falls through to the next type's cache; tags are checked last.
            switch (type) {
                case LOGINS:
                    // For example, with type NOTES, notes null and creditCards present, control
                    // falls into WALLET_CREDIT_CARD and the answer comes from the credit card
                    // cache.
                    if (this.logins != null) {
                        if (this.logins.indexOf(guid) != null) {
                            return true;
                        }
                        return false;
                    }
                case ADDRESSES:
                    if (this.addresses != null) {
                        if (this.addresses.indexOf(guid) != null) {
                            return true;
                        }
                        return false;
                    }
                case NOTES:
                    if (this.notes != null) {
                        if (this.notes.indexOf(guid) != null) {
                            return true;
                        }
                        return false;
                    }
                case WALLET_CREDIT_CARD:
                    if (this.creditCards != null) {
                        if (this.creditCards.indexOf(guid) != null) {
                            return true;
                        }
                        return false;
                    }
                case WALLET_BANK:
                    if (this.bankAccounts != null) {
                        if (this.bankAccounts.indexOf(guid) != null) {
                            return true;
                        }
                        return false;
                    }
                case ASSOCIATED_URL:
                    if (this.associatedUrls != null) {
                        if (this.associatedUrls.indexOf(guid) != null) {
                            return true;
                        }
                        return false;
                    }
                case AUTHENTICATOR:
                    if (this.authenticators != null) {
                        if (this.authenticators.indexOf(guid) != null) {
                            return true;
                        }
                        return false;
                    }
                case FILE:
                    if (this.files != null) {
                        if (this.files.indexOf(guid) != null) {
                            return true;
                        }
                        return false;
                    }
                case DELETED_UNKNOWN_BREACH:
                    if (this.deletedUnknownBreaches != null) {
                        if (this.deletedUnknownBreaches.indexOf(guid) != null) {
                            return true;
                        }
                        return false;
                    }
                case PASSWORD_BREACHES:
                    if (this.passwordBreaches != null) {
                        if (this.passwordBreaches.indexOf(guid) != null) {
                            return true;
                        }
                        return false;
                    }
                case LOGIN_HISTORY:
                    if (this.loginHistory != null) {
                        if (this.loginHistory.indexOf(guid) != null) {
                            return true;
                        }
                        return false;
                    }
                case LOGIN_IGNORED_BREACHES:
                    if (this.loginIgnoredBreaches != null) {
                        if (this.loginIgnoredBreaches.indexOf(guid) != null) {
                            return true;
                        }
                        return false;
                    }
                    // Reached only when LOGIN_IGNORED_BREACHES and every cache it fell through
                    // from are null. Control then goes on to the tag check below.
                    break;
                case TAGS:
                    break;
                default:
                    return false;
            }
            // This check is reached for TAGS and for fall-through that finds no cache along the
            // way. Without a tag cache, the method returns false.
            if (this.tags != null && this.tags.indexOf(guid) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refreshes a fixed list of types. The WALLET_CREDIT_CARD call also covers bank accounts,
     * while LOGIN_HISTORY and LOGIN_IGNORED_BREACHES are not in the list. The nested refreshType
     * calls re-enter this object's monitor, which Java allows.
     */
    public synchronized void refreshAll() {
        if (isVaultReady()) {
            refreshType(VaultDataType.LOGINS);
            refreshType(VaultDataType.NOTES);
            refreshType(VaultDataType.ADDRESSES);
            refreshType(VaultDataType.WALLET_CREDIT_CARD);
            refreshType(VaultDataType.ASSOCIATED_URL);
            refreshType(VaultDataType.AUTHENTICATOR);
            refreshType(VaultDataType.FILE);
            refreshType(VaultDataType.DELETED_UNKNOWN_BREACH);
            refreshType(VaultDataType.PASSWORD_BREACHES);
            refreshType(VaultDataType.TAGS);
        }
    }

    /**
     * Loads a cache only when it exists and reports itself not available, so a loaded cache is not
     * read again. Being synchronized keeps a load from overlapping invalidateCaches or another
     * refresh on this manager.
     */
    public synchronized void refreshType(VaultDataType type) {
        if (isVaultReady()) {
            switch (type) {
                case LOGINS:
                    if (this.logins != null && !this.logins.isAvailable()) {
                        this.logins.load();
                    }
                    break;
                case ADDRESSES:
                    if (this.addresses != null && !this.addresses.isAvailable()) {
                        this.addresses.load();
                    }
                    break;
                case NOTES:
                    if (this.notes != null && !this.notes.isAvailable()) {
                        this.notes.load();
                    }
                    break;
                case WALLET_CREDIT_CARD:
                // Both wallet types share one branch, so refreshing either one loads both the
                // credit card and bank account caches.
                case WALLET_BANK:
                    if (this.creditCards != null && !this.creditCards.isAvailable()) {
                        this.creditCards.load();
                    }
                    if (this.bankAccounts != null && !this.bankAccounts.isAvailable()) {
                        this.bankAccounts.load();
                    }
                    break;
                case ASSOCIATED_URL:
                    if (this.associatedUrls != null && !this.associatedUrls.isAvailable()) {
                        this.associatedUrls.load();
                    }
                    break;
                case AUTHENTICATOR:
                    if (this.authenticators != null && !this.authenticators.isAvailable()) {
                        this.authenticators.load();
                    }
                    break;
                case FILE:
                    if (this.files != null && !this.files.isAvailable()) {
                        this.files.load();
                    }
                    break;
                case DELETED_UNKNOWN_BREACH:
                    if (this.deletedUnknownBreaches != null && !this.deletedUnknownBreaches.isAvailable()) {
                        this.deletedUnknownBreaches.load();
                    }
                    break;
                case PASSWORD_BREACHES:
                    if (this.passwordBreaches != null && !this.passwordBreaches.isAvailable()) {
                        this.passwordBreaches.load();
                    }
                    break;
                case LOGIN_HISTORY:
                    if (this.loginHistory != null && !this.loginHistory.isAvailable()) {
                        this.loginHistory.load();
                    }
                    break;
                case LOGIN_IGNORED_BREACHES:
                    if (this.loginIgnoredBreaches != null && !this.loginIgnoredBreaches.isAvailable()) {
                        this.loginIgnoredBreaches.load();
                    }
                    break;
                case TAGS:
                    if (this.tags != null && !this.tags.isAvailable()) {
                        this.tags.load();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Passes everything to a fresh client and reports its result. It reads no cache and no status,
     * so it does not need an open vault.
     */
    public boolean resetVaultPassword(SecureString userName, String token, SecureString oldPassword, SecureString newPassword, byte[] backupSaltArray) throws Exception {
        return IdscClientFactory.getIdscClient(appContext).resetVaultPassword(userName, token, oldPassword, newPassword, backupSaltArray);
    }

    /**
     * Returns false without any work when VaultManager's NA interface reports no NA, which is
     * checked there and not through the status enum. If the password opens the vault but any of
     * the thirteen checked caches cannot decrypt, the vault is closed again and
     * InvalidVaultPasswordException is thrown. vaultData is not among the caches checked.
     */
    public boolean openVault(SecureString password) throws IdscException, VaultException, InvalidVaultPasswordException, IOException, VaultNotFoundException, AuthExpireException, PINInCorrectException, NAGUIDMismatchException, AccountNotExistException, ServerSideException, PINInCorrectAttemptsExceededException {
        if (!IDSC.CLIENT.isNaLoggedIn()) {
            return false;
        }
        // Caches are rebuilt before the client call, so they are replaced on every attempt,
        // including attempts where openVault then throws.
        createCaches();
        IdscClientFactory.getIdscClient(appContext).openVault(password);
        if (this.logins.isDecryptable() && this.notes.isDecryptable() && this.addresses.isDecryptable() && this.creditCards.isDecryptable() && this.bankAccounts.isDecryptable() && this.files.isDecryptable() && this.authenticators.isDecryptable() && this.associatedUrls.isDecryptable() && this.loginHistory.isDecryptable() && this.tags.isDecryptable() && this.loginIgnoredBreaches.isDecryptable() && this.deletedUnknownBreaches.isDecryptable() && this.passwordBreaches.isDecryptable()) {
            // Moving from NA_AUTH_OK to VAULT_AUTH_OK makes onStatusChange log out NA only if the
            // NA interface reports no NA at this point.
            IDSC.CLIENT.setStatus(IDSCClientStatus.VAULT_AUTH_OK);
            return true;
        }
        // Closing first means a vault whose data cannot be decrypted is not left open in the
        // client while the exception propagates.
        IdscClientFactory.getIdscClient(appContext).closeVault();
        throw new InvalidVaultPasswordException("Cannot decrypt Vault Data!");
    }

    /**
     * Returns false in two cases: when there is no NA login, and when the key store raises
     * KeyDataException. In both cases the status stays unchanged.
     */
    public boolean openVaultUsingKeyStore() throws IdscException, VaultException, IOException, VaultNotFoundException, AuthExpireException, NAGUIDMismatchException, AccountNotExistException, ServerSideException {
        if (!IDSC.CLIENT.isNaLoggedIn()) {
            return false;
        }
        createCaches();
        try {
            IdscClientFactory.getIdscClient(appContext).openVaultUsingKeyStore();
        } catch (KeyDataException e) {
            return false;
        }
        // The same all-caches-decryptable rule applies as in openVault, but a failure here is
        // reported as VaultException rather than InvalidVaultPasswordException.
        if (this.logins.isDecryptable() && this.notes.isDecryptable() && this.addresses.isDecryptable() && this.creditCards.isDecryptable() && this.bankAccounts.isDecryptable() && this.files.isDecryptable() && this.authenticators.isDecryptable() && this.associatedUrls.isDecryptable() && this.loginHistory.isDecryptable() && this.tags.isDecryptable() && this.loginIgnoredBreaches.isDecryptable() && this.deletedUnknownBreaches.isDecryptable() && this.passwordBreaches.isDecryptable()) {
            IDSC.CLIENT.setStatus(IDSCClientStatus.VAULT_AUTH_OK);
            return true;
        }
        IdscClientFactory.getIdscClient(appContext).closeVault();
        throw new VaultException("Cannot decrypt Vault Data!");
    }

    /**
     * A null or empty list returns false without calling the client. Only a successful batch
     * create makes VaultsLoader reload the current data.
     */
    public boolean createItems(List<IdscObject> itemList) {
        if (itemList == null || itemList.isEmpty()) {
            return false;
        }
        boolean success = this.client.createMultiple(itemList);
        if (success) {
            VaultsLoader.getInstance().reloadCurrent();
        }
        return success;
    }

    /**
     * Uses the tag cache without a null check, so a vault must be open. On success only the TAGS
     * type is reloaded.
     */
    public boolean updateTag(String tagId, String itemId, VaultDataType type) {
        boolean success = this.tags.addTagItem(tagId, itemId, type);
        if (success) {
            VaultsLoader.getInstance().load(VaultDataType.TAGS);
        }
        return success;
    }

    /**
     * Returns the cache's index for the guid, or null when it is absent. Callers turn null into an
     * empty string.
     */
    public final Integer findGuid(String guid, VaultCache cache) {
        Integer intPos = cache.indexOf(guid);
        if (intPos == null) {
            new StringBuilder().append("Can not get guid from Cache, guid: ").append(guid);
        }
        return intPos;
    }

    /**
     * Only the references are dropped. The status and the client field stay as they were, so
     * callers such as closeVault set the status themselves.
     */
    public final void clearCaches() {
        this.logins = null;
        this.notes = null;
        this.addresses = null;
        this.creditCards = null;
        this.bankAccounts = null;
        this.associatedUrls = null;
        this.authenticators = null;
        this.files = null;
        this.deletedUnknownBreaches = null;
        this.passwordBreaches = null;
        this.loginHistory = null;
        this.loginIgnoredBreaches = null;
        this.tags = null;
        this.vaultData = null;
    }

    /**
     * The order is to close in the client, drop the caches, then set the status. Inside setStatus
     * the old status is still VAULT_AUTH_OK, so onStatusChange receives NA_AUTH_OK and calls
     * logout with VAULT.
     */
    public void closeVault() {
        IdscClientFactory.getIdscClient(appContext).closeVault();
        clearCaches();
        IDSC.CLIENT.setStatus(IDSCClientStatus.NA_AUTH_OK);
    }

    /**
     * Forwards every argument unchanged to the credit card cache. It needs an opened vault because
     * creditCards is null before that, and it does not reload VaultsLoader.
     */
    public CreditCard createCreditCard(SecureString number, SecureString holderName, SecureString expirationDateMonth, SecureString expirationDateYear, SecureString cvv, SecureString pin, SecureString billingAddressId, SecureString phoneId, String displayName, Boolean hasCardLogo, Boolean disabled, SecureString memo, SecureString favorite, long createTime, long lastModifiedTime, SecureString additionalInfo, SecureString additionalData, String guid) throws InvalidVaultPasswordException, VaultException {
        return this.creditCards.create(number, holderName, expirationDateMonth, expirationDateYear, cvv, pin, billingAddressId, phoneId, displayName, hasCardLogo, disabled, memo, favorite, createTime, lastModifiedTime, additionalInfo, additionalData, guid);
    }

    /**
     * Like createCreditCard, it passes straight through to the note cache with no reload
     * afterwards.
     */
    public Note createNote(SecureString title, SecureString content, Boolean disabled, Boolean hasRTF, SecureString favorite, long createTime, long lastModifiedTime, String guid) throws InvalidVaultPasswordException, VaultException {
        return this.notes.create(title, content, disabled, hasRTF, favorite, createTime, lastModifiedTime, guid);
    }

    /**
     * A message whose what is 3 clears the WebView app cache. Every message, of any kind, is
     * reported as handled by returning true.
     */
    @Override
    public boolean handleMessage(final Message message) {
        if (message.what == 3) {
            Utils.clearWebViewAppCache(appContext);
        }
        return true;
    }

    /**
     * Returns true whenever register does not throw, so any failure reaches the caller only as an
     * exception. It leaves the status and the caches untouched.
     */
    public boolean registerVault(SecureString password, String hint) throws InvalidVaultPasswordException, IOException, AuthExpireException, RatingThresholdException, VaultException {
        IdscClientFactory.getIdscClient(appContext).register(password, hint);
        return true;
    }

    /**
     * Builds the snapshot from vaultData, so it needs the caches that an open creates.
     */
    public DecryptedObjects decryptVaultData() {
        return this.vaultData.buildSnapshot();
    }

    /**
     * As with the other remove helpers, only the type that changed is reloaded, and only
     * when the cache reports success.
     */
    public boolean removeAssociatedUrl(String guid) throws InvalidVaultPasswordException, VaultException {
        boolean success = this.associatedUrls.remove(guid);
        if (success) {
            VaultsLoader.getInstance().load(VaultDataType.ASSOCIATED_URL);
        }
        return success;
    }

    public boolean removeAuthenticator(String guid) throws InvalidVaultPasswordException, VaultException {
        boolean success = this.authenticators.remove(guid);
        if (success) {
            VaultsLoader.getInstance().load(VaultDataType.AUTHENTICATOR);
        }
        return success;
    }

    /**
     * Reloads only WALLET_CREDIT_CARD, even though refreshType treats the two wallet types
     * together.
     */
    public boolean removeCreditCard(String guid) throws InvalidVaultPasswordException, VaultException {
        boolean success = this.creditCards.remove(guid);
        if (success) {
            VaultsLoader.getInstance().load(VaultDataType.WALLET_CREDIT_CARD);
        }
        return success;
    }

    public boolean removeFile(String guid) throws InvalidVaultPasswordException, VaultException {
        boolean success = this.files.remove(guid);
        if (success) {
            VaultsLoader.getInstance().load(VaultDataType.FILE);
        }
        return success;
    }

    /**
     * The cache is used without a null check. Calling this with the vault closed, after
     * clearCaches, reaches a null logins field.
     */
    public boolean removeLogin(String guid) throws InvalidVaultPasswordException, VaultException {
        boolean success = this.logins.remove(guid);
        if (success) {
            VaultsLoader.getInstance().load(VaultDataType.LOGINS);
        }
        return success;
    }

    public boolean removeLoginHistory(String guid) throws InvalidVaultPasswordException, VaultException {
        boolean success = this.loginHistory.remove(guid);
        if (success) {
            VaultsLoader.getInstance().load(VaultDataType.LOGIN_HISTORY);
        }
        return success;
    }

    public boolean removeLoginIgnoredBreach(String guid) throws InvalidVaultPasswordException, VaultException {
        boolean success = this.loginIgnoredBreaches.remove(guid);
        if (success) {
            VaultsLoader.getInstance().load(VaultDataType.LOGIN_IGNORED_BREACHES);
        }
        return success;
    }

    public boolean removeNote(String guid) throws InvalidVaultPasswordException, VaultException {
        boolean success = this.notes.remove(guid);
        if (success) {
            VaultsLoader.getInstance().load(VaultDataType.NOTES);
        }
        return success;
    }

    public boolean removePasswordBreach(String guid) throws InvalidVaultPasswordException, VaultException {
        boolean success = this.passwordBreaches.remove(guid);
        if (success) {
            VaultsLoader.getInstance().load(VaultDataType.PASSWORD_BREACHES);
        }
        return success;
    }

    /**
     * A successful unlink reloads only the TAGS type, not the unlinked item's own type.
     */
    public boolean unlinkTag(String tagId, String guid) throws InvalidVaultPasswordException, VaultException {
        boolean success = this.tags.removeTagItem(tagId, guid);
        if (success) {
            VaultsLoader.getInstance().load(VaultDataType.TAGS);
        }
        return success;
    }

    /**
     * Clears the contents of each existing cache only while the vault is authenticated. With the
     * vault closed, the caches are already null after closeVault, so the call does nothing.
     * vaultData is not cleared here.
     */
    public synchronized void invalidateCaches() {
        if (isVaultReady()) {
            if (this.logins != null) {
                this.logins.clear();
            }
            if (this.addresses != null) {
                this.addresses.clear();
            }
            if (this.creditCards != null) {
                this.creditCards.clear();
            }
            if (this.bankAccounts != null) {
                this.bankAccounts.clear();
            }
            if (this.notes != null) {
                this.notes.clear();
            }
            if (this.associatedUrls != null) {
                this.associatedUrls.clear();
            }
            if (this.authenticators != null) {
                this.authenticators.clear();
            }
            if (this.files != null) {
                this.files.clear();
            }
            if (this.deletedUnknownBreaches != null) {
                this.deletedUnknownBreaches.clear();
            }
            if (this.passwordBreaches != null) {
                this.passwordBreaches.clear();
            }
            if (this.loginHistory != null) {
                this.loginHistory.clear();
            }
            if (this.loginIgnoredBreaches != null) {
                this.loginIgnoredBreaches.clear();
            }
            if (this.tags != null) {
                this.tags.clear();
            }
        }
    }

    /**
     * Follows the same rule as the other counts: 0 while the vault is closed, otherwise the
     * snapshot reader's count.
     */
    public int countAuthenticators() {
        if (!isVaultReady()) {
            return 0;
        }
        return this.vaultData.countOf(VaultDataType.AUTHENTICATOR);
    }

    public int countFiles() {
        if (!isVaultReady()) {
            return 0;
        }
        return this.vaultData.countOf(VaultDataType.FILE);
    }

    /**
     * Returns the client captured in initState, which is not necessarily the object that a new
     * factory call would return.
     */
    public IdscClient getClient() {
        return this.client;
    }

    public int countLogins() {
        if (!isVaultReady()) {
            return 0;
        }
        return this.vaultData.countOf(VaultDataType.LOGINS);
    }

    /**
     * perform is the hook that IDSC.logout invokes. The description passed to each constant is
     * stored only in the private field.
     */
    public enum LogoutType {
        NA("Acme Account Logout") {
            @Override
            public void perform() {
                super.perform();
            }
        },
        VAULT("Vault Logout") {
            @Override
            public void perform() {
                super.perform();
            }
        };

        private String description;

        LogoutType(final String description) {
            this.description = description;
        }

        public void perform() {
        }

        /**
         * Builds a new array on each call, so a caller that changes it does not affect other
         * callers.
         */
        public static LogoutType[] getAll() {
            return new LogoutType[]{NA, VAULT};
        }
    }

    /**
     * The three statuses that IDSC.CLIENT moves between. toString returns the description, so logs
     * and string joins show that text rather than the constant name.
     */
    public enum IDSCClientStatus {
        NOT_LOGIN("NA not logged In"),
        NA_AUTH_OK("NA Auth is OK"),
        VAULT_AUTH_OK("Vault Auth is Ok");

        private String description;

        IDSCClientStatus(final String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return this.description;
        }

        /**
         * Like LogoutType.getAll, it returns a freshly built array on each call.
         */
        public static IDSCClientStatus[] getAll() {
            return new IDSCClientStatus[]{NOT_LOGIN, NA_AUTH_OK, VAULT_AUTH_OK};
        }
    }

    /**
     * A one-constant enum used as the holder of the login status, created by JVM class
     * initialization. Every status check in the manager reads CLIENT.
     */
    public enum IDSC {
        CLIENT;

        /**
         * Starts as NOT_LOGIN and is changed only through setStatus.
         */
        private IDSCClientStatus status;

        IDSC() {
            this.status = IDSCClientStatus.NOT_LOGIN;
        }

        /**
         * Setting the same status again does nothing. onStatusChange runs before the field is
         * assigned, so inside it this.status is the old value and the argument is the new one.
         */
        public void setStatus(IDSCClientStatus status) {
            if (this.status != status) {
                onStatusChange(status);
                this.status = status;
            }
        }

        public IDSCClientStatus getStatus() {
            return this.status;
        }

        /**
         * Reads the NA from VaultManager's NA interface rather than from status. A null or empty
         * value counts as not logged in.
         */
        public boolean isNaLoggedIn() {
            return !TextUtils.isEmpty(VaultManager.Companion.getInstance().getNaInterface().getNA());
        }

        public boolean isVaultAuthenticated() {
            return this.status == IDSCClientStatus.VAULT_AUTH_OK;
        }

        public static IDSC[] getAll() {
            return new IDSC[]{CLIENT};
        }

        /**
         * There are two checks on the old status. When leaving VAULT_AUTH_OK, a move to NA_AUTH_OK
         * logs out VAULT, and any other new status logs out NA. When leaving NA_AUTH_OK while the
         * NA interface is empty, NA is logged out whatever the new status. Only one of the two can
         * apply, because the old status has a single value.
         */
        public void onStatusChange(IDSCClientStatus status) {
            if (isVaultAuthenticated()) {
                logout(status == IDSCClientStatus.NA_AUTH_OK ? LogoutType.VAULT : LogoutType.NA);
            }
            if (this.status == IDSCClientStatus.NA_AUTH_OK && !isNaLoggedIn()) {
                logout(LogoutType.NA);
            }
        }

        /**
         * Calls perform on the given constant.
         */
        public void logout(LogoutType type) {
            type.perform();
        }
    }
}
