/*
 * Holds one user's vault: per-type maps of local objects keyed by id, per-type id lists from the
 * server, per-type maps of pending creates, updates and deletes, and the key material that locks
 * it all. init makes the salts, wraps a random 55-byte vault key under a PBKDF2 key from the
 * password, and wraps a random secondary key under that vault key; decryptEncryptionKey undoes the
 * first wrap, and the PIN methods wrap the vault key a second way so a PIN plus the stored device
 * key can recover it. Edits enter through addPendingChanges, which merges each into the pending
 * maps by status, and readers get merged views from assembleObjectList. Sent changes are retired
 * through removePendingChange, and a server snapshot is merged in by resolveConflicts. Most
 * mutators lock the instance, and key derivation runs in a native library loaded when the class
 * initializes.
 */
package com.lanretro.vault.data;

import app.security.ByteArrays;
import app.security.ElapsedTimer;

import com.lanretro.idsc.IdscPreference;
import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.idsc.data.type.SecureString;
import com.lanretro.pin.PINData;
import com.lanretro.vault.data.annotations.Column;
import com.lanretro.vault.data.annotations.Entity;
import com.lanretro.vault.data.annotations.JoinTable;
import com.lanretro.vault.data.annotations.OneToMany;
import com.lanretro.vault.data.annotations.Table;
import com.lanretro.vault.data.type.VaultObjectStatus;
import com.lanretro.vault.exception.InvalidVaultPasswordException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

@Entity
@Table(name="/32/IDSC")
@JoinTable(names = {"/32"})
public class Vault extends IdscObject implements Serializable {
    // The PBKDF2 method compares the configured digest name with these two values, ignoring case,
    // to choose the SHA-256 or the SHA-1 native routine.
    public static final String CONSTANT_SHA256 = "sha256";
    public static final String CONSTANT_SHA1 = "sha1";
    public static final String CONSTANT_PBKDF2 = "pbkdf2";
	// Java serialization checks this value when reading a stored Vault, so changing it makes
	// instances serialized earlier fail to load.
	private static final long serialVersionUID = -1624442338781262003L;
    private String passwordHint = "";

    // 256 random bytes followed by a 4-byte CRC32 of them, written by fillWithChecksum;
    // extractValueFromCRCSignature checks and strips the trailer, so PBKDF2 always gets a 256-byte
    // salt, and both password methods reject any other length.
    private byte[] pdkSalt; // length == 260

	// The vault key wrapped under the password-derived key; decryptEncryptionKey refuses any
	// length other than 112.
	private byte[] encryptionKey; 	// length == 112
    private byte[] obfuscationKey; 	// length == 192

    // init sets this to a braced random UUID and copies it into mId and mKey.
    private String profileId 			    = ""; 			// 0
	// Major version in the upper 16 bits, minor in the lower 16: (4 << 16) + 2 is 0x40002, read as
	// 4.2, and init replaces it with 0x50000 for 5.0.
	private Integer profileVersion 	        = (4 << 16) + 2;// Version
	// Base value for getVaultVersion, which adds pending timestamps to it.
	private long serverVaultVersion 		= 0;
    // Stays null until setServerVaultVersionV2 is called; both ETag getters return it.
    private String serverVaultVersionETag   = null;
    private String cognitoIdentityId 		= "";
    private long userId						= -1;

    // 16 random bytes chosen by init.
    private byte[] challengeIV;

    /** Local objects **/
    private Map<String, Identity> mIdentityList 						    = new LinkedHashMap<String, Identity>();
    // Each map in this group holds one object type keyed by getId(); LinkedHashMap keeps insertion
    // order, which assembleObjectList passes on when there are no pending changes for that type.
    private Map<String, Login> mLoginList 								    = new LinkedHashMap<String, Login>();
    private Map<String, Note> mNoteList 									= new LinkedHashMap<String, Note>();
    private Map<String, Folder> mFolderList 								= new LinkedHashMap<String, Folder>();
    private Map<String, Address> mAddressList 								= new LinkedHashMap<String, Address>();
    // Credit cards, bank accounts and online payment services all use the Wallet type but live in
    // three separate maps; getWallets joins them.
    private Map<String, Wallet> mCreditCardList 					        = new LinkedHashMap<String, Wallet>();
    private Map<String, Favorite> mFavoriteList 							= new LinkedHashMap<String, Favorite>();
    private Map<String, Profile> mProfileList 								= new LinkedHashMap<String, Profile>();
    private Map<String, Wallet> mBankAccountList 					        = new LinkedHashMap<String, Wallet>();
    private Map<String, Wallet> mOnlinePaymentServiceList 		            = new LinkedHashMap<String, Wallet>();
    private Map<String, AssociatedUrl> mAssociatedUrlList 	                = new LinkedHashMap<String, AssociatedUrl>();
    private Map<String, File> mFileList 									= new LinkedHashMap<String, File>();
    private Map<String, Authenticator> mAuthenticatorList 	                = new LinkedHashMap<String, Authenticator>();
    private Map<String, DeletedUnknownBreach> mDeletedUnknownBreachList		= new LinkedHashMap<String, DeletedUnknownBreach>();
    private Map<String, PasswordBreaches> mPasswordBreachesList  	        = new LinkedHashMap<String, PasswordBreaches>();
    private Map<String, LoginHistory> mLoginHistoryList  	                = new LinkedHashMap<String, LoginHistory>();
	private Map<String, LoginIgnoredBreaches> mLoginIgnoredBreachesList 	= new LinkedHashMap<String, LoginIgnoredBreaches>();
    private Map<String, Tags> mTagsList 	                                = new LinkedHashMap<String, Tags>();

    /** Object ids known to the server **/
	private List<String> mRefIdentityList 								    = new LinkedList<String>();
	// Each list in this group is replaced wholesale by its update*Ref method;
	// resolveObjectConflicts reads these lists from the server-side Vault to find which locally
	// held ids were deleted.
	private List<String> mRefLoginList 								        = new LinkedList<String>();
	private List<String> mRefNoteList 									    = new LinkedList<String>();
	private List<String> mRefFolderList 								    = new LinkedList<String>();
	private List<String> mRefAddressList 								    = new LinkedList<String>();
	private List<String> mRefCreditCardList 						        = new LinkedList<String>();
	private List<String> mRefFavoriteList 								    = new LinkedList<String>();
	private List<String> mRefProfileList 								    = new LinkedList<String>();
    private List<String> mRefBankAccountList 						        = new LinkedList<String>();
    private List<String> mRefOnlinePaymentServiceList 					    = new LinkedList<String>();
    private List<String> mRefAssociatedUrlList 							    = new LinkedList<String>();
    private List<String> mRefFileList 									    = new LinkedList<String>();
    private List<String> mRefAuthenticatorList 							    = new LinkedList<String>();
    private List<String> mRefDeletedUnknownBreachList					    = new LinkedList<String>();
    private List<String> mRefPasswordBreachesList  						    = new LinkedList<String>();
    private List<String> mRefLoginHistoryList  							    = new LinkedList<String>();
    private List<String> mRefLoginIgnoredBreachesList   	                = new LinkedList<String>();
    private List<String> mRefTagsList   	                                = new LinkedList<String>();

    /** All the following are pending objects (including pending delete, pending create, etc) **/
	private Map<String, Identity> mPendingIdentityList 					    = new LinkedHashMap<String, Identity>();
	// Entries carry a VaultObjectStatus of CREATE, UPDATED or DELETE; handleAddPendingObject
	// merges new edits in and handleRemovePendingObject retires them once handled.
	private Map<String, Login> mPendingLoginList 						    = new LinkedHashMap<String, Login>();
	private Map<String, Note> mPendingNoteList 							    = new LinkedHashMap<String, Note>();
	private Map<String, Folder> mPendingFolderList 								= new LinkedHashMap<String, Folder>();
	private Map<String, Address> mPendingAddressList 						= new LinkedHashMap<String, Address>();
	private Map<String, Wallet> mPendingCreditCardList 				        = new LinkedHashMap<String, Wallet>();
	private Map<String, Favorite> mPendingFavoriteList 						= new LinkedHashMap<String, Favorite>();
	private Map<String, Profile> mPendingProfileList 						= new LinkedHashMap<String, Profile>();
    private Map<String, Wallet> mPendingBankAccountList 			        = new LinkedHashMap<String, Wallet>();
    private Map<String, Wallet> mPendingOnlinePaymentServiceList 	        = new LinkedHashMap<String, Wallet>();
    private Map<String, AssociatedUrl> mPendingAssociatedUrlList 	        = new LinkedHashMap<String, AssociatedUrl>();
    private Map<String, File> mPendingFileList 							    = new LinkedHashMap<String, File>();
    private Map<String, Authenticator> mPendingAuthenticatorList 	        = new LinkedHashMap<String, Authenticator>();
    private Map<String, DeletedUnknownBreach> mPendingDeletedUnknownBreachList 	= new LinkedHashMap<String, DeletedUnknownBreach>();
    private Map<String, PasswordBreaches> mPendingPasswordBreachesList		    = new LinkedHashMap<String, PasswordBreaches>();
    private Map<String, LoginHistory> mPendingLoginHistoryList               = new LinkedHashMap<String, LoginHistory>();
    private Map<String, LoginIgnoredBreaches> mPendingLoginIgnoredBreachesList  = new LinkedHashMap<String, LoginIgnoredBreaches>();
    private Map<String, Tags> mPendingTagsList                                  = new LinkedHashMap<String, Tags>();


	// init stores a single zero byte here.
	private byte[] salt;
	// 32 hex characters taken from a random UUID with its dashes removed; both PIN methods pass
	// its text to the cipher call that wraps the challenge and the ekc bytes.
	private SecureString deviceKey;
	// Same 260-byte layout as pdkSalt, with a CRC trailer; decryptVaultkeyWithPIN reads it from
	// this field.
	private byte[] pinSalt;
	// Vault key wrapped under a 55-byte key built from random ekc bytes and the tail of the
	// PIN-derived key; validatePinParams requires 112 bytes.
	private byte[] encryptionKeyForPIN;
	private PINData pinData;
	// 256 random bytes from init, with no CRC trailer, unlike pdkSalt.
	private byte[] challengeSalt;
	private byte[] fileEncryptionKey;
	private SecureBinary _challengePrivateKey;

    /**
     * if true, profile version is 4.2 or older
     */
    public boolean isLegacyChallengeFormat() {
        // 0x4_0002 is version 4.2 in the packed form; 4.1 (0x40001) counts as legacy and 5.0
        // (0x50000) does not. A null profileVersion throws NullPointerException on unboxing.
        return (getProfileVersion() <= 0x4_0002);
    }

    /**
     * return device key for current vault
     */
    public SecureString getDeviceKey() {
        return deviceKey;
    }

    /**
     * return vault key encrypted for PIN unlock
     */
    public byte[] getEncryptionKeyForPIN() {
        return encryptionKeyForPIN;
    }

    /**
     * return pin salt bytes for current vault
     */
    public byte[] getPinSalt() {
        return pinSalt;
    }

    /**
     * return PINData for current vault
     */
    public PINData getPINData() {
        return pinData;
    }

    /**
     * Attach PINData to current vault
     *
     * @param pinData
     */
    public void setPINData(PINData pinData) {
        this.pinData = pinData;
    }

    /**
     * Populate with pin value
     *
     * @param encryptionKeyForPIN
     */
    public void setEncryptionKeyForPIN(byte[] encryptionKeyForPIN) {
        this.encryptionKeyForPIN = encryptionKeyForPIN;
    }

    /**
     * Populate with pin salt value
     *
     * @param pinSalt
     */
    public void setPinSalt(byte[] pinSalt) {
        this.pinSalt = pinSalt;
    }

    /**
     * whether device has a PIN enabled
     */
    public boolean hasPIN() {
        // All three values must be present; pinData is not checked.
        return deviceKey != null && pinSalt != null && encryptionKeyForPIN != null;
    }

    /**
     * Clears all PIN related data
     */
    public void purgePin() {
        // Clears every PIN value, including the device key, so the next ensureDeviceKey call makes
        // a fresh one and PIN data wrapped under the old key no longer pairs with it.
        deviceKey = null;
        pinSalt = null;
        encryptionKeyForPIN = null;
        pinData = null;
    }

    /**
     * Generate device key for the vault if it is not already generated
     *
     * @throws UnsupportedEncodingException
     */
    public final void ensureDeviceKey() throws UnsupportedEncodingException {
        // Only fills an empty key, so repeated calls keep one device key until purgePin clears it.
        // A UUID's 36 characters minus its 4 dashes leave 32.
        if(deviceKey == null) {
            // one time only, one device key per vault
            String dk = UUID.randomUUID().toString();
            deviceKey = new SecureString(dk.replaceAll("-", ""));
        }
    }

    /**
     * whether profile version is in 5.x or older
     */
    public boolean isProfileVersionCompatible() {
        // get major version
        int major = getProfileVersion() >> 16;

        // major is the version shifted right by 16 bits: 0x50002 gives 5 and passes, while 0x60000
        // gives 6 and fails.
        if(major <= 5) {
            return true;
        }

        return false;
    }

    /**
     * Returns the encrypted obfuscation key
     */
    @Column(name = "{D835F5EF-C3E4-4e46-90D2-32BF15B925F0}")
    public byte[] getObfuscationKey() {
        // Returns the stored array itself, so a caller that writes into it changes the vault.
        return obfuscationKey;
    }

    /**
     * Sets the encrypted obfuscation key
     */
    public void setObfuscationKey(byte[] obfuscationKey) {
        this.obfuscationKey = obfuscationKey;
    }

	/**
     * returns whether profile has pending changes
     *
     * @return boolean
     */
	public synchronized boolean hasPendingChanges() {
		// True when any of the 18 pending maps holds an entry; a new object type needs its pending
		// map added here, in getPendingChanges and in correctPropertiesPostDeSerialization.
		return mPendingAddressList.size() > 0
			|| mPendingIdentityList.size() > 0
			|| mPendingCreditCardList.size() > 0
			|| mPendingFavoriteList.size() > 0
			|| mPendingFolderList.size() > 0
			|| mPendingLoginList.size() > 0
			|| mPendingNoteList.size() > 0
			|| mPendingProfileList.size() > 0
			|| mPendingBankAccountList.size() > 0
			|| mPendingOnlinePaymentServiceList.size() > 0
			|| mPendingAssociatedUrlList.size() > 0
			|| mPendingAuthenticatorList.size() > 0
			|| mPendingFileList.size() > 0
			|| mPendingPasswordBreachesList.size() > 0
			|| mPendingLoginHistoryList.size() > 0
			|| mPendingDeletedUnknownBreachList.size() > 0
			|| mPendingLoginIgnoredBreachesList.size() > 0
            || mPendingTagsList.size() > 0;
	}

	// Field initializers supply empty maps and lists; keys and ids stay unset until init or the
	// setters fill them.
	public Vault() {}

	/**
     * Removes pending new logins that already exist in the logins of the given vault
     *
     * @param vault
     * @param encKey
     * @param obfKey
     */
    public synchronized void removeDuplicates(Vault vault, SecureBinary encKey, SecureBinary obfKey) {

        // Only this instance's monitor is held, so the other vault's login map is read without its
        // lock. An exception on any login, including the IllegalStateException from
        // buildLoginDedupKey, ends the whole scan, but logins removed before it stay removed.
        try {
            /* remove duplicate entry for logins */
            for (Iterator<Login> iterator = mPendingLoginList.values().iterator(); iterator.hasNext(); ) {
                Login l = iterator.next();

                /* if pending entry is new */
                if (VaultObjectStatus.CREATE == l.getStatus()) {

                    // Only pending entries with status CREATE are compared; pending updates and
                    // deletes are kept whatever they hold.
                    String pendingLogin = buildLoginDedupKey(l, encKey, obfKey);

                    String debugLog = "Checking new pending login if it has a duplicate entry in server changes list: " + pendingLogin;

                    // Compares against the other vault's local logins only, not its pending ones,
                    // and rebuilds each of their keys for every pending login, so the work is
                    // pending count times local count decryptions.
                    for (Login ll: vault.mLoginList.values()) {

                        String oldLogin = buildLoginDedupKey(ll, encKey, obfKey);

                        /* if it is a duplicate entry */
                        if (pendingLogin.equals(oldLogin)) {

                            debugLog = "removing new pending login that has a duplicate entry in server changes list: " + pendingLogin;

                            /* remove new entry */
                            iterator.remove();
                            // The break is needed: a second match for the same pending login would
                            // call iterator.remove() again, which throws IllegalStateException,
                            // and the catch would then end the whole scan.
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) { /* do not remove duplicates */}
    }

	/**
	 * Builds the key used to compare logins: url, user name and password
	 *
	 * @param login
	 * @param encKey
     * @param obfKey
	 * @return
	 */
	public final String buildLoginDedupKey(Login login, SecureBinary encKey, SecureBinary obfKey) {


        // If decryption throws, no key is built and an IllegalStateException is thrown instead.
        String url = "";
        String username = "";
        String password = "";

        try {

            // Only the URL is lowercased, with Locale.ENGLISH so the result does not depend on the
            // device locale; user name and password stay case-sensitive.
            url = login.decryptLoginUrl(encKey).toString().toLowerCase(Locale.ENGLISH);
            username = login.decryptUserName(encKey, obfKey).toString();

            password = login.decryptPassword(encKey, obfKey).toString();

        } catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException
                | IllegalBlockSizeException | NoSuchPaddingException | BadPaddingException
                | InvalidAlgorithmParameterException | NoSuchProviderException e) {
            throw new IllegalStateException(e);
        }

		return url + username + password;
	}

	@Override
	public boolean suppressException() {
		return false;
	}

    /**
     * Merges objects received from the server into the local and pending lists
     *
     * @param otherList
     * @param otherRefList
     * @param localObjList
     * @param localPendingList
     */
    public final synchronized  <T extends IdscObject > void  resolveObjectConflicts(Map<String, T> otherList, List<String> otherRefList, Map<String, T> localObjList, Map<String, T> localPendingList) {

        // Callers in this class pass the server's objects as otherList, its id list as
        // otherRefList, this vault's local map as localObjList and its pending map as
        // localPendingList. otherList is modified as well. Steps: prune pending entries against
        // server data, drop locally held ids the server no longer lists, then overwrite local
        // entries with server versions.
        String debugLog = String.format("before resolveObjectConflicts: otherList(%s), otherRefList(%s), localObjList(%s), localPendingList(%s)", otherList.size(),
                (otherRefList == null) ? null : otherRefList.size(), localObjList.size(), localPendingList.size());

        // resolve any changes in pending change list
        if (localPendingList.size() != 0 && otherList.size() != 0) {

            // Skipped when either map is empty, since no pending id could then match a server
            // object.
            for (Iterator<T> iterator = localPendingList.values().iterator(); iterator.hasNext(); ) {

                T pending = iterator.next();

                String id = pending.getId();

                T edit = otherList.get(id);

                if (edit != null) {


                    // Pending deletes and creates are kept whatever the server holds for that id;
                    // only pending updates are weighed against the server copy.
                    VaultObjectStatus pendingStatus = pending.getStatus();

                    // Here we protect pending delete objects so we can make sure that they will be deleted properly
                    if (VaultObjectStatus.DELETE == pendingStatus) {
                        // drop changes coming from server as if pending delete is still in place
                        debugLog = String.format("resolveObjectConflicts: keep pending delete(%s) id %s", pending.getClass().getName(), pending.getId());
                    } else if( VaultObjectStatus.CREATE == pendingStatus ) {
                        debugLog = String.format("resolveObjectConflicts: keep pending create(%s) id %s", pending.getClass().getName(), pending.getId());
                    } else if( VaultObjectStatus.UPDATED == pendingStatus ) {
                        debugLog = String.format("resolveObjectConflicts: timestamp(%s) pending: %s, server: %s",
                                pending.getId(), pending.getLastUpdate(), edit.getLastUpdate());

                        // A pending edit goes only when it is strictly older: pending time 1000
                        // against server time 1200 removes it, while equal times of 1200 keep it.
                        if( pending.getLastUpdate() < edit.getLastUpdate() ) {
                            // if server has data that is newer than our old pending change,
                            // remove old pending change.
                            debugLog = String.format("resolveObjectConflicts: remove pending edit(%s) id %s", pending.getClass().getName(), pending.getId());
                            iterator.remove();
                        } else {
                            debugLog = String.format("resolveObjectConflicts: keep pending edit(%s) id %s", pending.getClass().getName(), pending.getId());
                            // preserve pending edit but keep in mind we might replace it with new server data
                        }
                    }
                }
            }
        }

        // Case by case: a non-empty ref list goes to the else branch; an empty ref list with
        // server objects still present removes nothing and only puts them; a null ref list goes to
        // the else branch as an empty id set, so every locally held id counts as deleted, and only
        // server objects with new ids are put back.
        if( otherRefList != null && otherRefList.size() == 0 ) {
            // server says all items deleted, so clear all local cached items
            if( otherList.size() == 0 ) {
                // The local copy is emptied only when the server sent both an empty id list and no
                // objects.
                localObjList.clear();

                for( Iterator<T> iterator = localPendingList.values().iterator(); iterator.hasNext(); ) {
                    T pending = iterator.next();
                    // Pending deletes and updates for objects the server no longer has are
                    // dropped; pending creates stay so they can still be sent.
                    if( VaultObjectStatus.CREATE != pending.getStatus() ) {
                        iterator.remove();
                    }
                }
                debugLog = "But we will keep pending create objects: " + localPendingList.keySet();
            }
        } else {

            // first remove deleted items from local cache and local pending changes
            Set<String> objectsToBeDeleted = new HashSet<String>(localObjList.keySet());

            // this will return any objects in localObjList but not in server otherRefList,
            // so those are the ones we should remove.
            objectsToBeDeleted.removeAll((otherRefList == null) ? new HashSet<String>() : new HashSet<>(otherRefList));

            // The set holds locally known ids missing from otherRefList. Example: local {a, b, c}
            // with server ids [a, c] gives {b}.
            debugLog = "Remove delete objects detected from server: "
                    + objectsToBeDeleted;

            // Then remove this list from our local caches
            localPendingList.keySet().removeAll(objectsToBeDeleted);
            // Only ids present in localObjList are dropped, so a pending create whose id was never
            // stored locally survives this step.
            localObjList.keySet().removeAll(objectsToBeDeleted);
            // Removing the same ids from otherList keeps the putAll below from bringing a deleted
            // object back.
            otherList.keySet().removeAll(objectsToBeDeleted);
        }


        /* now we can replace local cached items with items from server */
        localObjList.putAll(otherList);

        debugLog = String.format("after resolveObjectConflicts: localObjList(%s), localPendingList(%s)", localObjList.size(), localPendingList.size());
    }

	/* resolve tag conflict */
    public final void resolveTagsConflicts(Map<String, Tags> otherTagsList, List<String> otherTagsRefList,
                                                 Map<String, Tags> localTagsList, Map<String, Tags> localPendingTagsList) {
        // Runs in resolveConflicts after resolveObjectConflicts for tags, so pending tags are
        // already pruned against the server copy. A pending Tags with no item collection takes the
        // server's collection; otherwise each server TagItem goes to resolveTagItemConflicts,
        // whose rules belong to Tags.
        if (localPendingTagsList.size() != 0 && otherTagsList.size() != 0) {
            for (Tags pendingTags : localPendingTagsList.values()) {
                Tags serverTags = otherTagsList.get(pendingTags.getId());
                //not a new item
                if (serverTags != null) {
                    //pending item are not tracking tag items, so continue the loop
                    if (pendingTags.getTagItem() == null) {
                        pendingTags.setTagItem(serverTags.getTagItem());
                        continue;
                    }
                    // loop and resolve server tag item update with local
                    else {
                        for (TagItem tagItemSvr : serverTags.getTagItem()) {
                            pendingTags.resolveTagItemConflicts(tagItemSvr);
                        }
                    }
                }
            }
        }
    }

	/**
	 * Encrypts the vault key with a key derived from the password
	 *
	 * @param vk
	 * @param pw
	 * @throws BadPaddingException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchProviderException
	 */
	public byte[] encryptEncryptionKey(SecureBinary vk, SecureString pw) throws InvalidVaultPasswordException, UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException,
			NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, UnsupportedEncodingException
    {
        // A null password fails with IllegalArgumentException, not InvalidVaultPasswordException.
        if(pw == null)
            throw new IllegalArgumentException("vaultPassword is null");

        // pdkSalt must already be set; init fills it before this call.
        final byte[] rSalt = getPdkSalt(); // raw and checksum
        if (rSalt == null)
            throw new IllegalArgumentException("pdkSalt is null");
        if(rSalt.length != 260)
            throw new IllegalArgumentException("pdkSalt length mismatch: " + rSalt.length);

        SecureBinary pdk = null;

        try {
            // Derives 55 bytes over 100000 rounds from the 256 salt bytes left after the CRC
            // check; a corrupt trailer throws IllegalArgumentException before any derivation.
            // PBKDF2 releases pw when it finishes.
            pdk = PBKDF2(pw, 55, extractValueFromCRCSignature(rSalt), 100000);
            // The path and column strings match those in decryptEncryptionKey and in the PIN wrap
            // of the vault key, and must stay in step for the wrapped key to be read back.
            return encrypt(pdk, (SecureBinary)null, vk, VaultSerializationType.Memory, "/SPS/User/32/IDSC", "{204DC88E-7D86-4565-AE26-889634D5DC34}", false);
        }
        finally {
            // The finally disposes the derived key even when encrypt throws.
            if (pdk != null)
                pdk.dispose();
        }
	}


	/**
	 *
	 * @param ok
	 * @param ek
	 * @return
	 * @throws UnsupportedEncodingException
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchProviderException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	public byte[] encryptObfuscationKey(SecureBinary ok, SecureBinary ek) throws InvalidKeyException, UnsupportedEncodingException,
			NoSuchAlgorithmException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {
		
		return encryptBinary(ek, (SecureBinary)null, ok, VaultSerializationType.Memory, "/SPS/User/32/IDSC", "{D835F5EF-C3E4-4e46-90D2-32BF15B925F0}");
	}

	/**
	 * Encrypts the vault key for PIN unlock and stores the PIN data
	 *
	 * @param vk
	 * @param pin
	 * @param challenge
     * @param data
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 * @throws BadPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchProviderException
	 */
	public byte[] encryptVaultKeyWithPIN(SecureBinary vk, SecureString pin, SecureBinary challenge, PINData data)
                    throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException,
                    NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, UnsupportedEncodingException
    {
        // Each argument is checked before any key material is made, so a bad call leaves the
        // device key and PIN data untouched.
        if(vk == null)
            throw new IllegalArgumentException("vaultKey is null");
        if(pin == null)
            throw new IllegalArgumentException("PIN is null");
        if(challenge == null)
            throw new IllegalArgumentException("challengeKey is null");
        if(data == null)
            throw new IllegalArgumentException("pinData is null");

        // Used only for the 32 ekc bytes; the salt is filled by fillWithChecksum with its own
        // SecureRandom.
        SecureRandom rnd = new SecureRandom();

        // ensure device key is set
        ensureDeviceKey();

        // A new salt is made on every call, so enrolling a PIN again changes the salt and the
        // wrapped key.
        byte[] rPinSalt = new byte[260];
        fillWithChecksum(rPinSalt);

        // generate encryptionKeyPart
        byte[] rEkc = new byte[32]; // raw
        // ekc is the random half of the key that wraps the vault key; it is stored only inside the
        // blob returned below.
        rnd.nextBytes(rEkc);

		SecureBinary pinKey = null;
        SecureBinary piw = null;

        try {
            // PIN derivation uses 20000 rounds against 100000 for the password;
            // decryptVaultkeyWithPIN must use the same count and length.
            pinKey = PBKDF2(pin, 55, extractValueFromCRCSignature(rPinSalt), 20000);
            // Read as a 23-byte slice, matching the 23 bytes copied out of it below.
            piw = pinKey.range(32, 55);

            // construct binary: ekc followed by the last 23 bytes of the PIN key
            byte[] rPinBin = new byte[55]; // raw
            System.arraycopy(rEkc, 0, rPinBin, 0, 32);
            System.arraycopy(piw.access(), 0, rPinBin, 32, 23);

            // Both the random ekc and the PIN are needed to rebuild this 55-byte key, the same
            // length as the password-derived key.
            SecureBinary pinBinKey = new SecureBinary(rPinBin);
            // Wrapped with the same path and column strings as encryptEncryptionKey, so the
            // matching decrypt call in decryptVaultkeyWithPIN can unwrap it.
            byte[] eEkc = encrypt(pinBinKey, (SecureBinary)null, vk, VaultSerializationType.Memory, "/SPS/User/32/IDSC", "{204DC88E-7D86-4565-AE26-889634D5DC34}", false);

            // Bytes 0..31 hold the challenge and 32..63 the ekc; bytes 64..70 stay zero.
            // decryptVaultkeyWithPIN splits the plaintext at the same offsets, and
            // challenge.access() must yield at least 32 bytes.
            byte[] temp = new byte[71];
            System.arraycopy(challenge.access(), 0, temp, 0, 32);
            System.arraycopy(rEkc, 0, temp, 32, 32);

            // Wrapped under the full 55-byte PIN key with the device key text as a label; the
            // caller keeps this blob and later passes it to decryptVaultkeyWithPIN as ek.
            temp = encrypt(pinKey, (SecureBinary)null, new SecureBinary(temp), VaultSerializationType.Memory, "", deviceKey.toString(), false);

            // store device key
            data.setDeviceKey(deviceKey);

            // update pin salt
            data.setPinSalt(rPinSalt);

            // update encryption key for pin
            data.setEncryptionKeyForPIN(eEkc);

            // The new salt and wrapped key are written only into data; decryptVaultkeyWithPIN
            // reads this vault's pinSalt and encryptionKeyForPIN fields, so they must be copied
            // back through setPinSalt and setEncryptionKeyForPIN before PIN unlock works.
            return temp;
        }
        finally {
		    // Runs on every exit, so derived material is disposed even when a step throws.
		    if (pinKey != null)
		        pinKey.dispose();

            if (piw != null) {
                piw.release();
                piw.dispose();
            }

            // challenge belongs to the caller and is only released here, not disposed.
            if(challenge != null)
                challenge.release();
        }
	}


	/**
	 * Decrypts the challenge key and the vault key with the PIN
	 *
	 * @param pin
	 * @param ek
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 * @throws BadPaddingException
	 * @throws InvalidAlgorithmParameterException
     * @throws NoSuchProviderException
	 */
	public SecureBinary[] decryptVaultkeyWithPIN(SecureString pin, byte[] ek) throws UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, UnsupportedEncodingException {

		// Checks the fields and arguments before any derivation work is done.
		validatePinParams(pin, ek);

		String debugLog = "decryptVaultkeyWithPIN - got from server encryptedKeyAndChallenge with size: " + String.valueOf(ek.length);

		// pbkdf2 pin with PIN-specific salt
        SecureBinary pinKey = null;
        SecureBinary piw = null;
        SecureBinary ekc = null;

        try {
            // Must match the enrollment call: 55 bytes, 20000 rounds, and the same salt with its
            // CRC trailer checked.
            pinKey = PBKDF2(pin, 55, extractValueFromCRCSignature(pinSalt), 20000);
            piw = pinKey.range(32, 55);

            // decrypt challenge key and ekc with pin key
            SecureBinary ekcKey = decrypt(pinKey, (SecureBinary) null, ek, VaultSerializationType.Memory, "", this.deviceKey.toString(), false);

            debugLog = "decryptVaultkeyWithPIN - decrypted encryptedKeyAndChallenge with size: " + String.valueOf(ek.length);

            // First 32 bytes of the unwrapped blob, returned to the caller undisposed; the caller
            // owns it.
            SecureBinary challengeKey = ekcKey.range(0, 32);

            // prepare to decrypt vault key
            ekc = ekcKey.range(32, 64);
            // Rebuilds the enrollment layout: 32 ekc bytes, then the same 23 bytes of the PIN key.
            byte[] tmp = new byte[55];
            System.arraycopy(ekc.access(), 0, tmp, 0, 32);
            System.arraycopy(piw.access(), 0, tmp, 32, 23);

            SecureBinary tmpKey = new SecureBinary(tmp);

            // Element 0 is the challenge key and element 1 the vault key; callers depend on this
            // order.
            return new SecureBinary[] { challengeKey,
                    decrypt(tmpKey, (SecureBinary) null, encryptionKeyForPIN, VaultSerializationType.Memory, "/SPS/User/32/IDSC", "{204DC88E-7D86-4565-AE26-889634D5DC34}", false) };
        }
		finally {
			// Disposes the PIN key and the two slices; the returned keys are left to the caller.
			if( pinKey != null )
				pinKey.dispose();

            if( piw != null ) {
                piw.release();
                piw.dispose();
            }

            if( ekc != null ) {
                ekc.release();
                ekc.dispose();
            }
		}
	}

    /**
     * Validates the PIN arguments and the stored PIN salt and key
     *
     * @param pin
     * @param ek
     */
    public final void validatePinParams(SecureString pin, byte[] ek) {

        // Throws IllegalArgumentException, each with its own message, for a null PIN or blob, a
        // salt other than 260 bytes, or a wrapped key other than 112 bytes; deviceKey is not
        // checked here.
        if(pin == null)
            throw new IllegalArgumentException("pin");

        if(ek == null)
            throw new IllegalArgumentException("encryptedKeyAndChallenge");

        // validate salt
        byte[] rSalt = pinSalt;
        if (rSalt == null)
            throw new IllegalArgumentException("salt is null");
        if(rSalt.length != 260)
            throw new IllegalArgumentException("salt length mismatch");

        // validate encrypted PIN key
        byte[] eKey = encryptionKeyForPIN;
        if (eKey == null)
            throw new IllegalArgumentException("encryptionKey is null");
        if(eKey.length != 112)
            throw new IllegalArgumentException("key");
    }


	 /**
     *
     * @param password
     * @return
     * @throws BadPaddingException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchProviderException
     * @throws InvalidVaultPasswordException
     */
    public SecureBinary decryptEncryptionKey(SecureString password) throws InvalidVaultPasswordException, UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, UnsupportedEncodingException
    {
        // validate arguments
        if(password == null)
            throw new IllegalArgumentException("password");

        // Same salt rule as encryptEncryptionKey: 260 bytes, whose last 4 must hold a valid CRC.
        byte[] rSalt = getPdkSalt();
        if (rSalt == null)
            throw new IllegalArgumentException("salt is null");
        if(rSalt.length != 260)
            throw new IllegalArgumentException("salt length mismatch");

        // validate encrypted encryption key
        byte[] eKey = getEncryptionKey();
        // A wrapped key of any other size than 112 is refused before the costly derivation.
        if (eKey == null)
            throw new IllegalArgumentException("encryptionKey is null");
        if(eKey.length != 112)
            throw new IllegalArgumentException("key");

        // create pdkey
        SecureBinary pdk = null;

        try {
            // Round count and key length must match encryptEncryptionKey, or the derived key will
            // differ.
            pdk = PBKDF2(password, 55, extractValueFromCRCSignature(rSalt), 100000);

			// Uses the same path and column strings as encryptEncryptionKey.
			return decrypt(pdk, (SecureBinary)null, eKey, (VaultSerializationType)null, "/SPS/User/32/IDSC", "{204DC88E-7D86-4565-AE26-889634D5DC34}", false);
        }
        catch(IllegalStateException e) {
            // Any IllegalStateException from the derivation or decrypt steps is reported as
            // InvalidVaultPasswordException; other exceptions pass through unchanged.
            throw new InvalidVaultPasswordException(e);
        }
		finally {
			// Disposed on success and failure alike; the returned vault key belongs to the caller.
			if(pdk != null)
				pdk.dispose();
		}
    }


	public SecureBinary decryptObfuscationKey(SecureBinary key) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
			IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {

	    ElapsedTimer timer = new ElapsedTimer();

		byte[] okey = getObfuscationKey(); // raw and checksum

		if(okey == null)
			throw new IllegalArgumentException("obfuscationKey is null");
		if(okey.length != 192)
			throw new IllegalArgumentException("obfuscationKey length mismatch: " + okey.length);

		SecureBinary d = decryptOrEmpty(key, (SecureBinary)null, okey, (VaultSerializationType)null, "/SPS/User/32/IDSC", "{D835F5EF-C3E4-4e46-90D2-32BF15B925F0}");

        timer.stop();

		return d;
	}

	/** PBKDF2 in NDK method */
    public static SecureBinary PBKDF2(SecureString password, int keyLength, byte[] salt, int iterations) {

        // The finally below releases the password on every path, including the PIN strings passed
        // in by the PIN methods.
        byte[] raw = password.access();

        try {

            ElapsedTimer timer = new ElapsedTimer();

            // The digest name comes from IdscPreference at each call, so changing that preference
            // changes every key derived afterwards.
            String algorithm = IdscPreference.getNAVaultMD();

            byte[] hash = null;

            if (Vault.CONSTANT_SHA256.equalsIgnoreCase(algorithm)) {
                // Calls the native SHA-256 routine; the same inputs under SHA-1 give a different
                // key.
                hash = PBKDF2SHA2(raw, keyLength, salt, iterations);
            } else if (Vault.CONSTANT_SHA1.equalsIgnoreCase(algorithm)) {
                // The byte[] first argument selects the native overload, not this method, so there
                // is no recursion.
                hash = PBKDF2(raw, keyLength, salt, iterations);
            } else {
                // Any other value, null included, throws IllegalArgumentException, since
                // equalsIgnoreCase(null) returns false.
                throw new IllegalArgumentException("Unsupported Message Digest : " + algorithm);
            }

            timer.stop();

            return new SecureBinary(hash);

        } finally {
            password.release();
        }
    }

    /** Java implementation of PBKDF2 with HmacSHA1, releases password in the end of this method **/
	public static SecureBinary PBKDF2_JAVA(SecureString password, int keyLength, byte[] salt, int iterations) throws InvalidVaultPasswordException, UnsupportedEncodingException,
			NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException,
			UnsupportedEncodingException {

		// Java form of PBKDF2 with HMAC-SHA1; it also releases the password in its finally.
		byte[] raw = password.access();

		try {
            ElapsedTimer timer = new ElapsedTimer();

			SecretKeySpec key = new SecretKeySpec(raw, "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);

			byte[] rOutput = new byte[keyLength];
			// k counts full 20-byte SHA-1 blocks and m the bytes left over: keyLength 55 gives k =
			// 2 and m = 15, so blocks 1 and 2 fill bytes 0..39 and block 3 gives the first 15
			// bytes.
			int k = keyLength / 20;
			int m = keyLength % 20;
			int n = 0;

			// Block numbers start at 1, not 0.
			for(int i = 1; i <= k; i++ ) {
				byte[] block = computePbkdf2Block(mac, salt, i, iterations);
				System.arraycopy(block, 0, rOutput, n, 20);
				n += 20;
			}

			// The last block is computed only when bytes remain, and only m of its 20 bytes are
			// kept; keyLength 0 returns an empty key.
			if( m > 0 ) {
				byte[] block = computePbkdf2Block(mac, salt, k + 1, iterations);
				System.arraycopy(block, 0, rOutput, n, m);
			}

            timer.stop();

			return new SecureBinary(rOutput);
		}
		finally {
			password.release();
		}
	}

	/**
	 *
	 * @param mac
	 * @param salt
	 * @param blockIndex
	 * @param iterations
	 * @return
	 * @throws BadPaddingException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] computePbkdf2Block(Mac mac, byte[] salt, int blockIndex, int iterations)
			throws NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException {

		// Salt followed by four zero bytes that receive the block number.
		byte[] rXored = ByteArrays.copyOf(salt, salt.length + 4);

		// append index of block in network byte order
		for(int i = 0; i < 4; i++) {
			// i = 0 writes the low byte into the last slot, so index 3 becomes 00 00 00 03, most
			// significant byte first.
			rXored[salt.length + 3 - i] = (byte) (blockIndex >> (i * 8));
		}

		// doFinal also resets the Mac, so one instance can be reused across rounds and blocks.
		rXored = mac.doFinal(rXored);
		// The copy starts the running XOR; with iterations 1 the loop does not run and this first
		// HMAC is the block.
		byte[] rXor = ByteArrays.copyOf(rXored, rXored.length);
		for(int i = 1; i < iterations; i++){
			// Each round hashes the previous round's output, not the running XOR.
			rXored = mac.doFinal(rXored);
			for(int j = 0; j < rXored.length; j++){
				rXor[j] ^= rXored[j];
			}
		}
		return rXor;
	}

	public static byte[] extractValueFromCRCSignature(byte[] rValue) {
		// At least one byte of value is needed after the 4-byte CRC.
		if (null == rValue || rValue.length <= 4)
			throw new IllegalArgumentException("field size [4]");

		// The stored CRC sits in the last 4 bytes; readUnsignedInt must read the byte order that
		// intToValue writes in fillWithChecksum, or every salt fails this check.
		long rCrc32Valued = readUnsignedInt(rValue, rValue.length - 4);

		long rCrc32 = calculateChecksum(0, rValue, 0, rValue.length - 4);
		// A mismatch throws IllegalArgumentException, and no key is derived from damaged salt.
		if (rCrc32Valued != rCrc32)
			throw new IllegalArgumentException("field: CRC checksum");

		// Returns a copy without the trailer: 260 bytes in, 256 out.
		return ByteArrays.copyOf(rValue, rValue.length - 4);
	}


    // Java deserialization of a Serializable class does not run field initializers, so a field
    // absent from the stored data arrives as null. Other methods call size, values and put on
    // these 36 maps without null checks, so this must run before them; the ref lists are left as
    // they are.
    public void correctPropertiesPostDeSerialization() {

        if( mPendingAddressList == null )
            mPendingAddressList = new LinkedHashMap<String, Address>();

        if( mPendingIdentityList == null )
            mPendingIdentityList = new LinkedHashMap<String, Identity>();

        if( mPendingCreditCardList == null )
            mPendingCreditCardList = new LinkedHashMap<String, Wallet>();

        if( mPendingFavoriteList == null )
            mPendingFavoriteList = new LinkedHashMap<String, Favorite>();

        if( mPendingFolderList == null )
            mPendingFolderList = new LinkedHashMap<String, Folder>();

        if( mPendingLoginList == null )
            mPendingLoginList = new LinkedHashMap<String, Login>();

        if( mPendingNoteList == null )
            mPendingNoteList = new LinkedHashMap<String, Note>();

        if( mPendingProfileList == null )
            mPendingProfileList = new LinkedHashMap<String, Profile>();

        if( mPendingBankAccountList == null )
            mPendingBankAccountList = new LinkedHashMap<String, Wallet>();

        if( mPendingOnlinePaymentServiceList == null )
            mPendingOnlinePaymentServiceList = new LinkedHashMap<String, Wallet>();

        if( mPendingAssociatedUrlList == null )
            mPendingAssociatedUrlList = new LinkedHashMap<String, AssociatedUrl>();

        if( mPendingAuthenticatorList == null )
            mPendingAuthenticatorList = new LinkedHashMap<String, Authenticator>();

        if( mPendingFileList == null )
            mPendingFileList = new LinkedHashMap<String, File>();

        if( mPendingPasswordBreachesList == null )
            mPendingPasswordBreachesList = new LinkedHashMap<String, PasswordBreaches>();

        if( mPendingLoginHistoryList == null )
            mPendingLoginHistoryList = new LinkedHashMap<String, LoginHistory>();

        if( mPendingLoginIgnoredBreachesList == null )
            mPendingLoginIgnoredBreachesList = new LinkedHashMap<String, LoginIgnoredBreaches>();

        if( mPendingDeletedUnknownBreachList == null )
            mPendingDeletedUnknownBreachList = new LinkedHashMap<String, DeletedUnknownBreach>();

        if( mPendingTagsList == null )
            mPendingTagsList = new LinkedHashMap<String, Tags>();


        if( mAddressList == null )
            mAddressList = new LinkedHashMap<String, Address>();

        if( mIdentityList == null )
            mIdentityList = new LinkedHashMap<String, Identity>();

        if( mCreditCardList == null )
            mCreditCardList = new LinkedHashMap<String, Wallet>();

        if( mFavoriteList == null )
            mFavoriteList = new LinkedHashMap<String, Favorite>();

        if( mFolderList == null )
            mFolderList = new LinkedHashMap<String, Folder>();

        if( mLoginList == null )
            mLoginList = new LinkedHashMap<String, Login>();

        if( mNoteList == null )
            mNoteList = new LinkedHashMap<String, Note>();

        if( mProfileList == null )
            mProfileList = new LinkedHashMap<String, Profile>();

        if( mBankAccountList == null )
            mBankAccountList = new LinkedHashMap<String, Wallet>();

        if( mOnlinePaymentServiceList == null )
            mOnlinePaymentServiceList = new LinkedHashMap<String, Wallet>();

        if( mAssociatedUrlList == null )
            mAssociatedUrlList = new LinkedHashMap<String, AssociatedUrl>();

        if( mAuthenticatorList == null )
            mAuthenticatorList = new LinkedHashMap<String, Authenticator>();

        if( mFileList == null )
            mFileList = new LinkedHashMap<String, File>();

        if( mPasswordBreachesList == null )
            mPasswordBreachesList = new LinkedHashMap<String, PasswordBreaches>();

        if( mLoginHistoryList == null )
            mLoginHistoryList = new LinkedHashMap<String, LoginHistory>();

        if( mLoginIgnoredBreachesList == null )
            mLoginIgnoredBreachesList = new LinkedHashMap<String, LoginIgnoredBreaches>();

        if( mDeletedUnknownBreachList == null )
            mDeletedUnknownBreachList = new LinkedHashMap<String, DeletedUnknownBreach>();

        if( mTagsList == null )
            mTagsList = new LinkedHashMap<String, Tags>();
    }

	/**
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     * @throws BadPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchProviderException
     * @throws InvalidVaultPasswordException
	 *
	 * init: setup all base encryption keys for vault, based on the provided password
	 *
	 * @param password
     * @param passwordHint
	 */
	public void init(SecureString password, String passwordHint) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, IllegalBlockSizeException,
	NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, InvalidVaultPasswordException {

		/* init */
		mLastUpdate = System.currentTimeMillis();

		// init profile id
		profileId = String.format("{%s}", UUID.randomUUID().toString());
		// id and key both equal profileId, a braced UUID of 38 characters.
		mId = profileId;
		mKey = profileId;

		// Version 5.0 (0x50000) is not legacy, so getChallengePBKDF2Iteration gives 20000 for new
		// vaults.
		profileVersion = (5 << 16)+ (0);

        this.passwordHint = passwordHint;

		// create 3 new salts: iv salt, pdk salt, challenge salt
		SecureRandom rnd = new SecureRandom();

		// setup IV for challenge
		challengeIV = new byte[16];
		rnd.nextBytes(challengeIV);

		// setup challenge salt
        challengeSalt = new byte[256];
		rnd.nextBytes(challengeSalt);

		// setup pdkSalt
		byte[] rSalt = new byte[260];
		// The field takes the array before it is filled; because it is the same object, the random
		// bytes and CRC land in pdkSalt, which encryptEncryptionKey reads next.
		pdkSalt = rSalt;
		fillWithChecksum(rSalt);

		// create the vault key and encrypt it with the password derived key

		byte[] rData = new byte[55];
		rnd.nextBytes(rData);

		// The raw 55-byte key is not kept; only its wrapped form is stored.
		encryptionKey = encryptEncryptionKey(new SecureBinary(rData), password);

		// encrypt obfuscation key
		byte[] rObfBin = new byte[119];
		rnd.nextBytes(rObfBin);
		// encryptionKey must already be set, because decryptEncryptionKey reads it; the password
		// runs through PBKDF2 a second time to recover the key that wraps these 119 random bytes.
		obfuscationKey = encryptObfuscationKey(new SecureBinary(rObfBin), decryptEncryptionKey(password));

		// always use generic salt for vault
		salt = new byte[] { 0x00 };
	}

    // Both routines come from the native library loaded below.
    private static native byte[] PBKDF2(byte[] password, int keyLength, byte[] salt, int iterations);
    private static native byte[] PBKDF2SHA2(byte[] password, int keyLength, byte[] salt, int iterations);

	static {
		// loadLibrary throws UnsatisfiedLinkError when the library is absent, and that makes class
		// initialization of Vault fail.
		System.loadLibrary("vault");
	}

	public Vault setChallengeIV(byte[] challengeIV) {
		// Reading length makes a null argument throw NullPointerException before the field is set;
		// the formatted text is discarded.
		String.format("setChallengeIV() length=%d", challengeIV.length);
		this.challengeIV = challengeIV;
		// Returns this so setters can be chained.
		return this;
	}

	public Vault setChallengeSalt(byte[] challengeSalt) {
		// Same null behavior as setChallengeIV.
		String.format("setChallengeSalt() length=%d", challengeSalt.length);
		this.challengeSalt = challengeSalt;
		return this;
	}


	//-------------------------------------------------------------------
	//------------------- Methods for ObjectList
	//-------------------------------------------------------------------
	@OneToMany(mappedBy = "2")
	public synchronized List<Identity> getIdentities() {
		// Returns a fresh merged list of local and pending identities; editing it leaves the maps
		// unchanged.
		return assembleObjectList(mPendingIdentityList, mIdentityList);
	}
	
	@Column(name = "{760A21B3-79F0-4353-B5B4-FDEFBA72A191}")
	public byte[] getSalt() {
		// After init this is the single byte 0x00.
		return salt;
	}
	
	public void setSalt(byte[] s) {
		salt = s;
	}
	
	/**
	 * Combines the original objects with the pending creates, updates and deletes
	 *
	 * @param pendingList
	 * @param origObjectsList
	 * @return
	 */
	public final synchronized <T extends IdscObject> List<T> assembleObjectList(Map<String, T> pendingList, Map<String, T> origObjectsList) {
		// create local copy
		List<T> lst = null;

		// With no pending entries the result is a plain LinkedList in the local map's insertion
		// order; otherwise a synchronized list in HashSet order.
		if(pendingList.size() > 0) {
			// Set membership uses the item type's equals and hashCode, so a pending entry matches
			// a local object only when they compare equal.
			Set<T> objList = new HashSet<T>(origObjectsList.values());
			Set<T> removeObj = new HashSet<T>();
			Set<T> addObj = new HashSet<T>();

			// added
			for(T item : pendingList.values() ){

				VaultObjectStatus status = item.getStatus();

				// Entries with any status other than CREATE, UPDATED or DELETE are ignored.
				if(VaultObjectStatus.DELETE == status)
					removeObj.add(item);
				else if(VaultObjectStatus.CREATE == status)
					addObj.add(item);
                else if( VaultObjectStatus.UPDATED == status )
                    addObj.add(item);
			}

			objList.removeAll(removeObj);
			// The pending entries go in first, so when a local object equals a pending one the set
			// keeps the pending version. Example: local {A, B} with pending {B:DELETE, C:CREATE}
			// leaves {A}, and the result holds A and C.
			addObj.addAll(objList);

			lst = Collections.synchronizedList(new LinkedList<T>(addObj));
		}
		else
			lst = new LinkedList<T>(origObjectsList.values());
		
		String s = String.format("assembleObjectList: originalObjectsList(%s), pendingList(%s), assembledList(%s)", 
				origObjectsList.size(), pendingList.size(), lst.size());

		return lst;
	}

	/**
	 *
	 * @param items
	 */
	public synchronized void setIdentities(List<Identity> items) {
		Identity item;
		for(Iterator<Identity> iter = items.iterator(); iter.hasNext(); )
		{
			item = iter.next();
			// Adds or replaces by id and never removes entries already in the map. A later
			// duplicate id in items wins. A null list throws NullPointerException.
			mIdentityList.put(item.getId(), item);
		}
	}
	
	// Same add-or-replace behavior as setIdentities.
	public synchronized void setLogins(List<Login> items) {
		Login item;
		for(Iterator<Login> iter = items.iterator(); iter.hasNext(); )
		{
			item = iter.next();
			mLoginList.put(item.getId(), item);
		}
	}
	
	@OneToMany(mappedBy = "1")
	public synchronized List<Login> getLogins() {
		// Pending creates and updates appear in this list, and pending deletes are hidden from it.
		return assembleObjectList(mPendingLoginList, mLoginList);
	}
	
	public synchronized void setNotes(List<Note> items){
		Note item;
		for(Iterator<Note> iter = items.iterator(); iter.hasNext(); )
		{
			item = iter.next();
			mNoteList.put(item.getId(), item);
		}
	}
	
	@OneToMany(mappedBy = "6")
	public synchronized List<Note> getNotes() {
		return assembleObjectList(mPendingNoteList, mNoteList);
	}
	
	/**
	 *
	 * @param items
	 */
	public synchronized void setFolders(List<Folder> items){
		Folder item;
		for(Iterator<Folder> iter = items.iterator(); iter.hasNext(); )
		{
			item = iter.next();
			mFolderList.put(item.getId(), item);
		}
	}
	
	@OneToMany(mappedBy = "5")
	public List<Folder> getFolders() {
		return assembleObjectList(mPendingFolderList, mFolderList);
	}
	
	public synchronized void setAddresses(List<Address> items){
		Address item;
		for(Iterator<Address> iter = items.iterator(); iter.hasNext(); )
		{
			item = iter.next();
			mAddressList.put(item.getId(), item);
		}
	}
	
	@OneToMany(mappedBy = "3")
	public synchronized List<Address> getAddresses() {
		return assembleObjectList(mPendingAddressList, mAddressList);
	}
	
	public synchronized void setCreditCards(List<Wallet> items){
		Wallet item;
		for(Iterator<Wallet> iter = items.iterator(); iter.hasNext(); )
		{
			item = iter.next();
			mCreditCardList.put(item.getId(), item);
		}
	}
	
	public synchronized List<Wallet> getCreditCards() {
		return assembleObjectList(mPendingCreditCardList, mCreditCardList);
	}
	
	/**
	 *
	 * @param items
	 */
	public synchronized void setBankAccounts(List<Wallet> items){
		Wallet item;
		for(Iterator<Wallet> iter = items.iterator(); iter.hasNext(); )
		{
			item = iter.next();
			mBankAccountList.put(item.getId(), item);
		}
	}
	
	public synchronized List<Wallet> getBankAccounts() {
		return assembleObjectList(mPendingBankAccountList, mBankAccountList);
	}
	
	public synchronized void setOnlinePaymentServices(List<OnlinePaymentService> items){
		
		OnlinePaymentService item;
		
		for(Iterator<OnlinePaymentService> iter = items.iterator(); iter.hasNext(); )
		{
			item = iter.next();
			
			// OnlinePaymentService items go into the Wallet-typed map, which compiles only because
			// that type is assignable to Wallet.
			mOnlinePaymentServiceList.put(item.getId(), item);
		}
	}
	
	public synchronized List<Wallet> getOnlinePaymentServices() {
		return assembleObjectList(mPendingOnlinePaymentServiceList, mOnlinePaymentServiceList);
	}

	@OneToMany(mappedBy = "4")
	public synchronized List<Wallet> getWallets() {
		// Joins the three merged lists in order, cards, then bank accounts, then online payment
		// services; nothing is removed across them.
		List<Wallet> wallets = new ArrayList<Wallet>();
		wallets.addAll(assembleObjectList(mPendingCreditCardList, mCreditCardList));
		wallets.addAll(assembleObjectList(mPendingBankAccountList, mBankAccountList));
		wallets.addAll(assembleObjectList(mPendingOnlinePaymentServiceList, mOnlinePaymentServiceList));
		return wallets;
	}
	
	public synchronized void setFavorites(List<Favorite> items){
		
		Favorite item;
		
		for(Iterator<Favorite> iter = items.iterator(); iter.hasNext(); )
		{
			item = iter.next();
			mFavoriteList.put(item.getId(), item);
		}
	}
	
	@OneToMany(mappedBy = "10")
	public List<Favorite> getFavorites() {
		return assembleObjectList(mPendingFavoriteList, mFavoriteList);
	}
	
	public synchronized void setProfile(List<Profile> items){
		
		Profile item;
		
		for(Iterator<Profile> iter = items.iterator(); iter.hasNext(); )
		{
			item = iter.next();
			mProfileList.put(item.getId(), item);
		}
	}
	
	@OneToMany(mappedBy = "11")
	public List<Profile> getProfiles() {
		return assembleObjectList(mPendingProfileList, mProfileList);
	}
	
	@OneToMany(mappedBy = "12")
	public List<AssociatedUrl> getAssociatedUrl() {
		return assembleObjectList(mPendingAssociatedUrlList, mAssociatedUrlList);
	}

	public synchronized void setAssociatedUrl(List<AssociatedUrl> items){
		
		AssociatedUrl item;
		
		for(Iterator<AssociatedUrl> iter = items.iterator(); iter.hasNext(); )
		{
			item = iter.next();
			mAssociatedUrlList.put(item.getId(), item);
		}
	}
	
	@OneToMany(mappedBy = "15")
	public List<File> getFile() {
		return assembleObjectList(mPendingFileList, mFileList);
	}
	
	public synchronized void setFile(List<File> items) {
		
		File item;
		
		for(Iterator<File> iter = items.iterator(); iter.hasNext(); )
		{
			item = iter.next();
			mFileList.put(item.getId(), item);
		}
	}
	
	@OneToMany(mappedBy = "14")
	public List<Authenticator> getAuthenticator() {
		return assembleObjectList(mPendingAuthenticatorList, mAuthenticatorList);
	}
	
	public synchronized void setAuthenticator(List<Authenticator> items) {
		
		Authenticator item;
		
		for(Iterator<Authenticator> iter = items.iterator(); iter.hasNext(); )
		{
			item = iter.next();
			mAuthenticatorList.put(item.getId(), item);
		}
	}
	
	@OneToMany(mappedBy = "19")
	public List<LoginIgnoredBreaches> getLoginIgnoredBreaches() {
		return assembleObjectList(mPendingLoginIgnoredBreachesList, mLoginIgnoredBreachesList);
	}	
	
	@OneToMany(mappedBy = "17")
	public List<PasswordBreaches> getPasswordBreaches() {
		return assembleObjectList(mPendingPasswordBreachesList, mPasswordBreachesList);
	}

	public synchronized void setPasswordBreaches(List<PasswordBreaches> items) {
		
		PasswordBreaches item;
		
		for(Iterator<PasswordBreaches> iter = items.iterator(); iter.hasNext(); )
		{
			item = iter.next();
			mPasswordBreachesList.put(item.getId(), item);
		}
	}

	public synchronized void setLoginIgnoredBreaches(List<LoginIgnoredBreaches> items) {
		
		LoginIgnoredBreaches item;
		
		for(Iterator<LoginIgnoredBreaches> iter = items.iterator(); iter.hasNext(); )
		{
			item = iter.next();
			mLoginIgnoredBreachesList.put(item.getId(), item);
		}

	}

	@OneToMany(mappedBy = "18")
	public List<LoginHistory> getLoginHistory() {
		return assembleObjectList(mPendingLoginHistoryList, mLoginHistoryList);
	}

	public synchronized void setLoginHistory(List<LoginHistory> items) {
	
		LoginHistory item;
		
		for(Iterator<LoginHistory> iter = items.iterator(); iter.hasNext(); )
		{
			item = iter.next();
			mLoginHistoryList.put(item.getId(), item);
		}

	}

	@OneToMany(mappedBy = "20")
	public List<Tags> getTags() {
		return assembleObjectList(mPendingTagsList, mTagsList);
	}

	public synchronized void setTags(List<Tags> items) {

		Tags item;
		for(Iterator<Tags> iter = items.iterator(); iter.hasNext(); )
		{
			item = iter.next();
			mTagsList.put(item.getId(), item);
		}
	}

    @OneToMany(mappedBy = "16")
    public List<DeletedUnknownBreach> getDeletedUnknownBreach() {
        return assembleObjectList(mPendingDeletedUnknownBreachList, mDeletedUnknownBreachList);
    }

	public synchronized void setDeletedUnknownBreach(List<DeletedUnknownBreach> items) {
		
		DeletedUnknownBreach item;
		
		for(Iterator<DeletedUnknownBreach> iter = items.iterator(); iter.hasNext(); )
		{
			item = iter.next();
			mDeletedUnknownBreachList.put(item.getId(), item);
		}
	}

	//-------------------------------------------------------------------
	//------------------- Getters/Setters
	//-------------------------------------------------------------------
	@Column(name = "0")
	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}
	
	@Column(name = "Version")
	public Integer getProfileVersion() {
		return profileVersion;
	}

	public void setProfileVersion(Integer profileVersion) {
		this.profileVersion = profileVersion;
	}

	@Column(name = "{8CFB92F1-A13C-41b6-95D3-8C08390160C9}")
	public String getPasswordHint() {
		return passwordHint;
	}

	public void setPasswordHint(String passwordHint) {
		this.passwordHint = passwordHint;
	}
	
	/**
	 * Server vault version plus the timestamps of all pending changes
	 */
	public long getVaultVersion() {
		// Example: server version 10 with pending changes stamped 1000 and 2000 gives 3010, so the
		// value differs from the server's while edits are outstanding.
		long result = serverVaultVersion;

		for (IdscObject o : getPendingChanges()) {
			result += o.getLastUpdate();
		}
		
		return result;
	}
	
	public void setServerVaultVersion(long version) {
		serverVaultVersion = version;
	}
	
	/**
	 * @param etag
	 */
	public void setServerVaultVersionV2(String etag) {
		serverVaultVersionETag = etag;
	}
	
	/**
	 * @return
	 */
	public String getVaultVersionEtag() {
		// Returns the same field as getServerVaultVersionV2.
		return serverVaultVersionETag;
	}

	public String getServerVaultVersionV2() {
		return serverVaultVersionETag;
	}
	public long getServerVaultVersion() {
		return serverVaultVersion;
	}

    @Column(name = "{2B3521D6-170B-43EE-92DB-190851C7E69D}")
    public String getCognitoIdentityId() {
        return cognitoIdentityId;
    }

    public void setCognitoIdentityId(String cognitoIdentityId) {
        this.cognitoIdentityId = cognitoIdentityId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
	 * resolves all conflicts for given objects
	 */
	@Override
	public synchronized <T extends IdscObject> void resolveConflicts(T pendingObject) {

		// The argument must be a Vault, or the cast throws ClassCastException; its local maps are
		// treated as the server's objects, and their deleted ids are removed from those maps.
		Vault vault = (Vault) pendingObject;
        
        resolveObjectConflicts(vault.mAddressList, vault.mRefAddressList, mAddressList, mPendingAddressList);
        resolveObjectConflicts(vault.mIdentityList, vault.mRefIdentityList, mIdentityList, mPendingIdentityList);
        resolveObjectConflicts(vault.mCreditCardList, vault.mRefCreditCardList, mCreditCardList, mPendingCreditCardList);
        resolveObjectConflicts(vault.mFavoriteList, vault.mRefFavoriteList, mFavoriteList, mPendingFavoriteList);
        resolveObjectConflicts(vault.mFolderList, vault.mRefFolderList, mFolderList, mPendingFolderList);
        resolveObjectConflicts(vault.mLoginList, vault.mRefLoginList, mLoginList, mPendingLoginList);
        resolveObjectConflicts(vault.mNoteList, vault.mRefNoteList, mNoteList, mPendingNoteList);
        resolveObjectConflicts(vault.mProfileList, vault.mRefProfileList, mProfileList, mPendingProfileList);
        resolveObjectConflicts(vault.mBankAccountList, vault.mRefBankAccountList, mBankAccountList, mPendingBankAccountList);
        resolveObjectConflicts(vault.mOnlinePaymentServiceList, vault.mRefOnlinePaymentServiceList, mOnlinePaymentServiceList, mPendingOnlinePaymentServiceList);

        resolveObjectConflicts(vault.mAssociatedUrlList, vault.mRefAssociatedUrlList, mAssociatedUrlList, mPendingAssociatedUrlList);
		resolveObjectConflicts(vault.mAuthenticatorList, vault.mRefAuthenticatorList, mAuthenticatorList, mPendingAuthenticatorList);
		resolveObjectConflicts(vault.mFileList, vault.mRefFileList, mFileList, mPendingFileList);
        resolveObjectConflicts(vault.mPasswordBreachesList, vault.mRefPasswordBreachesList, mPasswordBreachesList, mPendingPasswordBreachesList);
        resolveObjectConflicts(vault.mLoginHistoryList, vault.mRefLoginHistoryList, mLoginHistoryList, mPendingLoginHistoryList);
        resolveObjectConflicts(vault.mLoginIgnoredBreachesList, vault.mRefLoginIgnoredBreachesList, mLoginIgnoredBreachesList, mPendingLoginIgnoredBreachesList);
        resolveObjectConflicts(vault.mDeletedUnknownBreachList, vault.mRefDeletedUnknownBreachList, mDeletedUnknownBreachList, mPendingDeletedUnknownBreachList);
        resolveObjectConflicts(vault.mTagsList, vault.mRefTagsList, mTagsList, mPendingTagsList);
        // Must follow the tag call to resolveObjectConflicts, so tag items are merged only into
        // pending tags that survived pruning.
        resolveTagsConflicts(vault.mTagsList, vault.mRefTagsList, mTagsList, mPendingTagsList);
	}

	/**
	 * @param objKeys
	 */
	public synchronized void updateIdentityRef(List<String> objKeys) {
		// Stores the caller's list object itself, so later changes to that list show up here; the
		// other update*Ref methods do the same.
		mRefIdentityList = objKeys;
	}

	/**
	 * @param objKeys
	 */
	public synchronized void updateLoginRef(List<String> objKeys) {
		mRefLoginList = objKeys;
	}

	/**
	 * @param objKeys
	 */
	public synchronized void updateNoteRef(List<String> objKeys){
		mRefNoteList = objKeys;
	}

	/**
	 * @param objKeys
	 */
	public synchronized void updateFolderRef(List<String> objKeys) {
		mRefFolderList = objKeys;
	}

	/**
	 * @param objKeys
	 */
	public synchronized void updateAddressRef(List<String> objKeys) {
		mRefAddressList = objKeys;
	}

	/**
	 * @param objKeys
	 */
	public synchronized void updateCreditCardRef(List<String> objKeys) {
		mRefCreditCardList = objKeys;
	}

	/**
	 * @param objKeys
	 */
	public synchronized void updateFavoriteRef(List<String> objKeys) {
		mRefFavoriteList = objKeys;
	}

	/**
	 * @param objKeys
	 */
	public synchronized void updateProfileRef(List<String> objKeys) {
		mRefProfileList = objKeys;
	}

	/**
	 * @param objKeys
	 */
	public synchronized void updateBankAccountRef(List<String> objKeys) {
		mRefBankAccountList = objKeys;
	}
	
	/**
	 * @param objKeys
	 */
	public synchronized void updateFileRef(List<String> objKeys) {
		mRefFileList = objKeys;
	}
	
	/**
	 * @param objKeys
	 */
	public synchronized void updateAuthenticatorRef(List<String> objKeys) {
		mRefAuthenticatorList = objKeys;
	}
	
	/**
	 * @param objKeys
	 */
	public synchronized void updateAssociatedUrlRef(List<String> objKeys) {
		mRefAssociatedUrlList = objKeys;
	}
	
	/**
	 * @param objKeys
	 */
	public synchronized void updatePasswordBreachesRef(List<String> objKeys) {
		mRefPasswordBreachesList = objKeys;
	}

	/**
	 * @param objKeys
	 */
	public synchronized void updateTagsRef(List<String> objKeys) {
		mRefTagsList = objKeys;
	}
	/**
	 * @param objKeys
	 */
	public synchronized void updateLoginHistoryRef(List<String> objKeys) {
		mRefLoginHistoryList = objKeys;
	}
	
	/**
	 * @param objKeys
	 */
	public synchronized void updateLoginIgnoredBreachesRef(List<String> objKeys) {
		mRefLoginIgnoredBreachesList = objKeys;
	}
	/**
	 * @param objKeys
	 */
	public synchronized void updateDeletedUnknownBreachRef(List<String> objKeys) {
		mRefDeletedUnknownBreachList = objKeys;
	}
	
    // Example: a 4.2 vault gives 100000 rounds and a 5.0 vault gives 20000.
    public int getChallengePBKDF2Iteration() {
        // profile version <= 4.2, PBKDF2 iteration for challenge uses 100000
        return isLegacyChallengeFormat() ? 100000 : 20000;
    }

	public byte[] getChallengeIV() {
		return challengeIV;
	}

	public byte[] getChallengeSalt() {
		return challengeSalt;
	}

    /**
     * @param challengePrivateKey
     */
    public void setChallengePrivateKey(SecureBinary challengePrivateKey) {
        // Held only in memory; nothing in this class wraps or checks it.
        this._challengePrivateKey = challengePrivateKey;
    }

    public SecureBinary getChallengePrivateKey() {
        return _challengePrivateKey;
    }

	@Column(name = "{E2DDC45B-1125-498d-9D8A-A16EF91E6BA2}")
	public byte[] getPdkSalt() {
		return pdkSalt;
	}

	public void setPdkSalt(byte[] pdkSalt) {
		this.pdkSalt = pdkSalt;
	}

	@Column(name = "{204DC88E-7D86-4565-AE26-889634D5DC34}")
	public byte[] getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	@Column(name = "{ABC83D37-5EAB-4345-A0F1-7FB6BDE64E89}")
	public byte[] getFileEncryptionKey() {
		return fileEncryptionKey;
	}

	public void setFileEncryptionKey(byte[] fileEncryptionKey) {
		this.fileEncryptionKey = fileEncryptionKey;
	}
	

	//---------------------------------------------------
	// Managing pending changes
	//---------------------------------------------------

	/**
	 * Get all changes pending in pending lists (both creations and modifications)
	 * 
	 * @return
	 */
	public synchronized List<IdscObject> getPendingChanges() {
		// A new list on every call with every pending entry from all 18 maps, so changes to it do
		// not touch the maps.
		List<IdscObject> pendingLst = new LinkedList<IdscObject>();

		pendingLst.addAll(mPendingAddressList.values());
		pendingLst.addAll(mPendingIdentityList.values());
		pendingLst.addAll(mPendingCreditCardList.values());
		pendingLst.addAll(mPendingFavoriteList.values());
		pendingLst.addAll(mPendingFolderList.values());
		pendingLst.addAll(mPendingLoginList.values());
		pendingLst.addAll(mPendingNoteList.values());
		pendingLst.addAll(mPendingProfileList.values());
		pendingLst.addAll(mPendingBankAccountList.values());
		pendingLst.addAll(mPendingOnlinePaymentServiceList.values());
		pendingLst.addAll(mPendingAssociatedUrlList.values());
		pendingLst.addAll(mPendingAuthenticatorList.values());
		pendingLst.addAll(mPendingFileList.values());
		pendingLst.addAll(mPendingDeletedUnknownBreachList.values());
		pendingLst.addAll(mPendingPasswordBreachesList.values());
		pendingLst.addAll(mPendingLoginHistoryList.values());
		pendingLst.addAll(mPendingLoginIgnoredBreachesList.values());
        pendingLst.addAll(mPendingTagsList.values());
		// reverseOrder needs the pending objects to be Comparable and sorts them opposite to their
		// natural order, which is defined by their class.
		Collections.sort(pendingLst, Collections.reverseOrder());

		return pendingLst;
	}

	/**
	 *
	 * @return
	 */
	public synchronized IdscObject getNextPendingChange() {
		// Builds and sorts the whole pending list just to return its first entry, or null when
		// nothing is pending.
		ListIterator<IdscObject> it = getPendingChanges().listIterator();
		if (it.hasNext()) {
			return it.next();
		}
		return null;
	}

	/**
	 * Add a change to the pending lists
	 *
	 * @param object
	 */
	@SuppressWarnings("unchecked")
	public synchronized void addPendingChanges(IdscObject object) {
		// Each type routes to its own local and pending map; a type with no case is ignored, and a
		// class that does not match its reported type throws ClassCastException at the cast.
		switch(object.getType()) {
            case IDENTITY:
                handleAddPendingObject(mIdentityList, mPendingIdentityList, (Identity)object);
                break;
            case ADDRESS:
                handleAddPendingObject(mAddressList, mPendingAddressList, (Address)object);
                break;
            case CREDIT_CARD:
                handleAddPendingObject(mCreditCardList, mPendingCreditCardList, (Wallet)object);
                break;
            case FAVOURITE:
                handleAddPendingObject(mFavoriteList, mPendingFavoriteList, (Favorite)object);
                break;
            case FOLDER:
                handleAddPendingObject(mFolderList, mPendingFolderList, (Folder)object);
                break;
            case LOGIN:
                handleAddPendingObject(mLoginList, mPendingLoginList, (Login)object);
                break;
            case NOTE:
                handleAddPendingObject(mNoteList, mPendingNoteList, (Note)object);
                break;
            case PROFILE:
                handleAddPendingObject(mProfileList, mPendingProfileList, (Profile)object);
                break;
            case BANK_ACCOUNT:
                handleAddPendingObject(mBankAccountList, mPendingBankAccountList, (Wallet)object);
                break;
            case ONLINE_PAYMENT_SERVICE:
                handleAddPendingObject(mOnlinePaymentServiceList, mPendingOnlinePaymentServiceList, (Wallet)object);
                break;
            case ASSOCIATED_URL:
                handleAddPendingObject(mAssociatedUrlList, mPendingAssociatedUrlList, (AssociatedUrl)object);
                break;
            case AUTHENTICATOR:
                handleAddPendingObject(mAuthenticatorList, mPendingAuthenticatorList, (Authenticator) object);
                break;
            case FILE:
                handleAddPendingObject(mFileList, mPendingFileList, (File) object);
                break;
            case PASSWORD_BREACHES:
                handleAddPendingObject(mPasswordBreachesList, mPendingPasswordBreachesList, (PasswordBreaches) object);
                break;
            case LOGIN_HISTORY:
                handleAddPendingObject(mLoginHistoryList, mPendingLoginHistoryList, (LoginHistory) object);
                break;
            case LOGIN_IGNORED_BREACHES:
                handleAddPendingObject(mLoginIgnoredBreachesList, mPendingLoginIgnoredBreachesList, (LoginIgnoredBreaches) object);
                break;
            case DELETED_UNKNOWN_BREACH:
                handleAddPendingObject(mDeletedUnknownBreachList, mPendingDeletedUnknownBreachList, (DeletedUnknownBreach) object);
                break;
            case TAGS:
                handleAddPendingObject(mTagsList, mPendingTagsList, (Tags) object);
                break;
            default:
                break;
		}
	}

    /**
     * @param changes
     * @param isRemoved
     */
	public synchronized void removePendingChanges(List<IdscObject> changes, boolean isRemoved) {
		// Every change is handled with the same isRemoved flag.
		for (IdscObject change : changes) {
            removePendingChange(change, isRemoved);
		}
	}
	/**
	 * Remove element from pending lists
	 *
	 * @param obj
     * @param isRemoved
	 */
	public synchronized void removePendingChange(IdscObject obj, boolean isRemoved) {
		// Mirrors the routing in addPendingChanges; unknown types are ignored.
		switch(obj.getType()) {
			case IDENTITY:
				handleRemovePendingObject(mPendingIdentityList, mIdentityList, (Identity)obj, isRemoved);
				break;
			case LOGIN:
				
				handleRemovePendingObject(mPendingLoginList, mLoginList, (Login)obj, isRemoved);
                break;
			case NOTE:
				
				handleRemovePendingObject(mPendingNoteList, mNoteList, (Note)obj, isRemoved);
				break;
			case FOLDER:
				
				handleRemovePendingObject(mPendingFolderList, mFolderList, (Folder)obj, isRemoved);
				break;
			case ADDRESS:
				
				handleRemovePendingObject(mPendingAddressList, mAddressList, (Address)obj, isRemoved);
				
				break;
			case CREDIT_CARD:
				
				handleRemovePendingObject(mPendingCreditCardList, mCreditCardList, (CreditCard)obj, isRemoved);
				
				break;
			case FAVOURITE:
				
				handleRemovePendingObject(mPendingFavoriteList, mFavoriteList, (Favorite)obj, isRemoved);
				
                break;
			case PROFILE:
				
				handleRemovePendingObject(mPendingProfileList, mProfileList, (Profile)obj, isRemoved);
				
				break;
			case BANK_ACCOUNT:
				
				handleRemovePendingObject(mPendingBankAccountList, mBankAccountList, (BankAccount)obj, isRemoved);
				
                break;
			case ONLINE_PAYMENT_SERVICE:
				
				handleRemovePendingObject(mPendingOnlinePaymentServiceList, mOnlinePaymentServiceList, (OnlinePaymentService)obj, isRemoved);
				
				break;
			case ASSOCIATED_URL:
			
				handleRemovePendingObject(mPendingAssociatedUrlList, mAssociatedUrlList, (AssociatedUrl)obj, isRemoved);
				break;
			case FILE:
				
				handleRemovePendingObject(mPendingFileList, mFileList, (File)obj, isRemoved);
				break;
			case AUTHENTICATOR:
				
				handleRemovePendingObject(mPendingAuthenticatorList, mAuthenticatorList, (Authenticator)obj, isRemoved);
				break;
			
			case PASSWORD_BREACHES:

				handleRemovePendingObject(mPendingPasswordBreachesList, mPasswordBreachesList, (PasswordBreaches)obj, isRemoved);
				
                break;
			case LOGIN_HISTORY:
					
					handleRemovePendingObject(mPendingLoginHistoryList, mLoginHistoryList, (LoginHistory)obj, isRemoved);
					
					 break;
			case LOGIN_IGNORED_BREACHES:
						
					handleRemovePendingObject(mPendingLoginIgnoredBreachesList, mLoginIgnoredBreachesList, (LoginIgnoredBreaches)obj, isRemoved);
					
					break;
			case DELETED_UNKNOWN_BREACH:
          			handleRemovePendingObject(mPendingDeletedUnknownBreachList, mDeletedUnknownBreachList, (DeletedUnknownBreach)obj, isRemoved);
          			 break;
            case TAGS:
                handleRemovePendingObject(mPendingTagsList, mTagsList, (Tags) obj, isRemoved);
                break;
                
			default:
				break;
		}
	}

	/**
	 * @param obj
	 */
	@SuppressWarnings("unchecked")
	public <T extends IdscObject > void removeObject(T obj) {

		// Removes only from the local map; any pending entry for the same id stays.
		String s = String.format("removeObject(%s) id: %s", obj.getClass().getName(), obj.getId());

		// removeFromMap does the work under the instance lock, although this method is not
		// synchronized itself.
		switch(obj.getType()) {
			case IDENTITY:
				removeFromMap(mIdentityList, (Identity)obj);
				break;
			case LOGIN:
				removeFromMap(mLoginList, (Login)obj);
				break;
			case NOTE:
				removeFromMap(mNoteList, (Note)obj);
				break;
			case FOLDER:
				removeFromMap(mFolderList, (Folder)obj);
				break;
			case ADDRESS:
				removeFromMap(mAddressList, (Address)obj);
				break;
			case CREDIT_CARD:
				removeFromMap(mCreditCardList, (CreditCard)obj);
				break;
			case FAVOURITE:
				removeFromMap(mFavoriteList, (Favorite)obj);
				break;
			case PROFILE:
				removeFromMap(mProfileList, (Profile)obj);
				break;
			case BANK_ACCOUNT:
				removeFromMap(mBankAccountList, (BankAccount)obj);
				break;
			case ONLINE_PAYMENT_SERVICE:
				removeFromMap(mOnlinePaymentServiceList, (OnlinePaymentService)obj);
				break;
			case ASSOCIATED_URL:
				removeFromMap(mAssociatedUrlList, (AssociatedUrl)obj);
				break;
			case FILE:
				removeFromMap(mFileList, (File)obj);
				break;
			case AUTHENTICATOR:
				removeFromMap(mAuthenticatorList, (Authenticator)obj);
				break;
			case PASSWORD_BREACHES:
				  removeFromMap(mPasswordBreachesList, (PasswordBreaches)obj);
				  break;
			case LOGIN_HISTORY:
					removeFromMap(mLoginHistoryList, (LoginHistory)obj);
					break;
			case LOGIN_IGNORED_BREACHES:
					removeFromMap(mLoginIgnoredBreachesList, (LoginIgnoredBreaches)obj);
					break;
			case DELETED_UNKNOWN_BREACH:
					  removeFromMap(mDeletedUnknownBreachList, (DeletedUnknownBreach)obj);
					  break;
           case TAGS:
                  removeFromMap(mTagsList, (Tags) obj);
                  break;
			default:
				break;
		}
	}

	/**
	 * Stores the object in the matching local list
	 *
	 * @param obj
	 */
	public <T extends IdscObject > void updateObject(T obj) {

		// Adds or replaces the object in its local map by id; pending maps are not touched.
		String s = String.format("updateObject(%s) id: %s", obj.getClass().getName(), obj.getId());

		switch(obj.getType()) {
			case IDENTITY:
				putIntoMap(mIdentityList, (Identity)obj);
				break;
			case ADDRESS:
				putIntoMap(mAddressList, (Address)obj);
				break;
			case CREDIT_CARD:
				putIntoMap(mCreditCardList, (CreditCard)obj);
				break;
			case FAVOURITE:
				putIntoMap(mFavoriteList, (Favorite)obj);
				break;
			case FOLDER:
				putIntoMap(mFolderList, (Folder)obj);
				break;
			case LOGIN:
				putIntoMap(mLoginList, (Login)obj);
				break;
			case NOTE:
				putIntoMap(mNoteList, (Note)obj);
				break;
			case PROFILE:
				putIntoMap(mProfileList, (Profile)obj);
				break;
			case BANK_ACCOUNT:
				putIntoMap(mBankAccountList, (BankAccount)obj);
				break;
			case ONLINE_PAYMENT_SERVICE:
				putIntoMap(mOnlinePaymentServiceList, (OnlinePaymentService)obj);
				break;
			case ASSOCIATED_URL:
				putIntoMap(mAssociatedUrlList, (AssociatedUrl)obj);
				break;
			case AUTHENTICATOR:
				putIntoMap(mAuthenticatorList, (Authenticator)obj);
				break;
			case FILE:
				putIntoMap(mFileList, (File)obj);
				break;
			case PASSWORD_BREACHES:
				putIntoMap(mPasswordBreachesList, (PasswordBreaches)obj);
				break;
			case LOGIN_HISTORY:
				putIntoMap(mLoginHistoryList, (LoginHistory)obj);
				break;
			case LOGIN_IGNORED_BREACHES:
				putIntoMap(mLoginIgnoredBreachesList, (LoginIgnoredBreaches)obj);
				break;
			case DELETED_UNKNOWN_BREACH:
				putIntoMap(mDeletedUnknownBreachList, (DeletedUnknownBreach)obj);
				break;
			case TAGS:
				putIntoMap(mTagsList, (Tags)obj);
				break;
			default:
				break;
		}
	}

	/**
	 * @param list
	 * @param obj
	 * @param <T>
	 */
	public final synchronized  <T extends IdscObject > void removeFromMap(Map<String, T> list, T obj) {
		// Removes by id, so any object with the same id is removed, not only this instance.
		list.remove(obj.getId());
	}

	/**
	 *
	 * @param list
	 * @param obj
	 */
	public final synchronized  <T extends IdscObject > void putIntoMap(Map<String, T> list, T obj ) {
		// Replaces any object already stored under the same id.
		list.put(obj.getId(), obj);
	}

	/**
	 * @param pendingList pending list
	 * @param localList local list
	 * @param obj
	 * @param isRemoved
	 */
	public final synchronized <T extends IdscObject > void handleRemovePendingObject(Map<String, T> pendingList, Map<String, T> localList, T obj, boolean isRemoved) {
	
		String s = String.format("handleRemovePendingObject(%s) id: %s success: %s", obj.getClass().getName(), obj.getId(), isRemoved);
		
		// A change with no pending entry for its id is ignored.
		T o = pendingList.get(obj.getId());

		if (o != null) {

			VaultObjectStatus newStatus = obj.getStatus();
			VaultObjectStatus oStatus = o.getStatus();
			// equals compares the boxed timestamps by value; equal times mean the pending entry is
			// still the one that was sent.
			boolean sameTimestamp = o.getLastUpdate().equals(obj.getLastUpdate());

			// The handled change is retired; only when isRemoved is true is it applied to the
			// local map: a create or update is stored, a delete is removed.
			if (sameTimestamp) {
				// It is the same edit
				pendingList.remove(obj.getId());

				if (isRemoved) {
					if (VaultObjectStatus.CREATE == newStatus || VaultObjectStatus.UPDATED == newStatus) {
						localList.put(obj.getId(), obj);
					} else if (VaultObjectStatus.DELETE == obj.getStatus()) {
						localList.remove(obj.getId());
					}
				}
			} 
			else {

				// The pending object was edited again after this change was sent.
				// If it is not DELETEd, its status is set from the handled change:
				// 	Either: original object doesn't exist in the local map
				//  OR it is the same object, but it was edited
				// If DELETED, then no one can edit or create
				if (VaultObjectStatus.DELETE != oStatus) {
					// The newer pending entry takes a status from the handled change: CREATE gives
					// UPDATED when isRemoved is true and CREATE otherwise, UPDATED gives UPDATED,
					// and DELETE gives CREATE when isRemoved is true and UPDATED otherwise.
					// Example: a CREATE sent at time 100 handled with isRemoved true, while the
					// entry now has time 150, leaves it pending as UPDATED.
					switch (newStatus) {
						case CREATE:

							if (isRemoved) {
								o.setStatus(VaultObjectStatus.UPDATED);
							} else {
								o.setStatus(VaultObjectStatus.CREATE);
							}
							break;

						case UPDATED:
							o.setStatus(VaultObjectStatus.UPDATED);
							break;

						case DELETE:
							//set action in opposite direction
							if (isRemoved) {
								o.setStatus(VaultObjectStatus.CREATE);
								// TODO: does not have to be created, maybe original item existed in another list
							} else {
								o.setStatus(VaultObjectStatus.UPDATED);
							}
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * @param localList local list
	 * @param pendingList pending list
	 * @param obj
	 */
	public final synchronized  <T extends IdscObject > void handleAddPendingObject(Map<String, T> localList, Map<String, T> pendingList, T obj) {
	
		String s = String.format("handleAddPendingObject(%s) id: %s", obj.getClass().getName(), obj.getId());
		
		// The caller's object may have its status changed below, so the caller sees the new status
		// afterwards.
		String objId = obj.getId();
		
		T o = pendingList.get(objId);

		T localObj = localList.get(objId);

		// conflict resolution for items
		if( VaultObjectStatus.UPDATED == obj.getStatus() ) {

			// A pending entry takes precedence over the local copy as the base for
			// resolveConflicts, whose rules belong to the object's class.
			if( o != null ) {
				// Conflict between pending changes
				obj.resolveConflicts(o);
			} else if (localObj != null) {
				// conflict between local item and pending
				obj.resolveConflicts(localObj);
			}
		}

		if( o != null ) {
			VaultObjectStatus newStatus = obj.getStatus();
			VaultObjectStatus oStatus = o.getStatus();
			
			String debugTxt = "";

			// Merge by the pending entry's status; a pending status outside these three cases
			// leaves the map unchanged and drops the new edit.
			switch (oStatus) {

				case UPDATED:
					switch (newStatus) {
						case DELETE:
							// simply update object to be deleted
							debugTxt = "You are DELETING/UPDATING a pending UPDATING object(" + objId + "). Just overwrite the last version";
							// A delete after a pending update replaces it, so only the delete is
							// sent.
							pendingList.put(objId, obj);
							break;
						case UPDATED:
							debugTxt = "You are DELETING/UPDATING a pending UPDATING object(" + objId + "). Just overwrite the last version";
							pendingList.put(objId, obj);
							break;
						case CREATE:
							debugTxt = "You are CREATING a pending UPDATEING object(" + objId + "). Set it status to UPDATED and overwrite the last version";
							// A create over a pending update is kept as an update, since the
							// pending entry was already treating the object as existing.
							obj.setStatus(VaultObjectStatus.UPDATED);
							pendingList.put(objId, obj);
							break;
						default:
							debugTxt = "";
							break;
					}

					break;

				case DELETE:
					switch( newStatus ) {
						case CREATE:
						case DELETE:
						case UPDATED:
							debugTxt = "You are DELETING/UPDATING/CREATING a pending DELETING object(" + objId + "). Just overwrite the last version";
							// Any edit after a pending delete replaces it with its own status.
							pendingList.put(objId, obj);
							break;
						default:
							debugTxt = "";
							break;

					}
					break;

				case CREATE:
					switch( newStatus ) {
						case DELETE:
							// simply delete
							debugTxt = "You are DELETING a pending CREATING object(" + objId + "). Just remove it from pending list";
							// A delete after a pending create removes the entry, so nothing for
							// that id is sent. Example: create X then delete X leaves X out of the
							// pending map.
							pendingList.remove(objId);
							break;
						case CREATE:
							// object is already being created, just overwrite existing object
							debugTxt = "You are CREATING a pending CREATING object(" + objId + "). Just overwrite the last version";
							pendingList.put(objId, obj);
							break;
						case UPDATED:
							debugTxt = "You are UPDATING a pending CREATING object(" + objId + "). Set it status to CREATE and overwrite the last version";
							// An update of a pending create keeps status CREATE, so the object is
							// still sent as new, now with the updated content.
							obj.setStatus(VaultObjectStatus.CREATE);
							pendingList.put(objId, obj);
							// TODO: does not have to be created, maybe original item existed in another list
							break;

						default:
							debugTxt = "";
							break;
					}
					break;

				default:
					break;
			}
		}
		else {
		
			if( VaultObjectStatus.UPDATED == obj.getStatus() && localObj == null ) {
				// the object we are updating is not in the local list, so it is treated as deleted
				// from the server and the pending change is kept as a create
				s = "You are UPDATING an object(" + objId + ") which is detected that has been deleted from server" +
					"Change it status to CREATE and keep this pending change";
				obj.setStatus(VaultObjectStatus.CREATE);
			}
			
			// With no earlier pending entry the change is stored as given, apart from the status
			// change above.
			pendingList.put(objId, obj);
		}
	}

	/**
	 * Fills the array with random bytes and stores the CRC of them in the last 4 bytes
	 */
	public final void fillWithChecksum(byte[] b) {
		// Every byte is random first; the last 4 are then overwritten, so a 260-byte array holds
		// 256 random bytes and a CRC.
		SecureRandom rnd = new SecureRandom();
		rnd.nextBytes(b);

		// CRC
		long crc32 = calculateChecksum(0, b, 0, b.length - 4);
		// The cast keeps the low 32 bits, which hold the whole CRC32 value.
		byte[] arrayOfByte = intToValue((int) crc32);
		System.arraycopy(arrayOfByte, 0, b, b.length - 4, 4);
	}

}
