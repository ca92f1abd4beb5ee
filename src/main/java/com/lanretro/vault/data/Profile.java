package com.lanretro.vault.data;

import app.security.IdsafeUtils;

import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.vault.data.annotations.Column;
import com.lanretro.vault.data.annotations.Entity;
import com.lanretro.vault.data.annotations.Table;
import com.lanretro.vault.data.type.VaultObjectType;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Profile entity stored in vault, corresponds to obj_type = 32
 *
 */
@Entity
@Table(name = "/32/IDSC/32")
public class Profile extends IdscObject implements Serializable {

    /**
     * Serialized forms carry this value; changing it makes earlier serialized objects fail to
     * deserialize.
     */
    private static final long serialVersionUID = 2L;
    /**
     * profile_id maps to column "0" and region to "4000" as plain Strings. Only the byte[]
     * settings are ciphertext.
     */
    protected String profile_id;
    protected String region;
    protected byte[] autocollect;
    protected byte[] displayloginsonpagevisit;
    protected byte[] displaycardsonpagevisit;
    protected byte[] autofillsiteswiththreats;
    protected byte[] sync_favorites;
    protected byte[] displaysaveloginonpagevisit;
    protected byte[] displaymultipleloginsonpagevisit;

    public Profile() {
        super();
        mType = VaultObjectType.PROFILE;
    }

    /**
     * Return decrypted Boolean for key 2000
     *
     * @param encryptionKey
     *            key to decrypt data
     * @return a decrypted value for key 2000
     */
    public Boolean decryptAutoCollect(SecureBinary encryptionKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        // Each setting is decrypted with the encryption key only. The string passed is the same as
        // the @Column name on its getter.
        return this.decryptBoolean(encryptionKey, null, getAutoCollect(),
                "2000");
    }

    /**
     * Return decrypted Boolean for key 2003
     *
     * @param encryptionKey
     *            key to decrypt data
     * @return a decrypted value for key 2003
     */
    public Boolean decryptAutoFillSitesWithThreats(SecureBinary encryptionKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return this.decryptBoolean(encryptionKey, null,
                getAutoFillSitesWithThreats(),
                "2003");
    }

    /**
     * Return decrypted Boolean for key 2002
     *
     * @param encryptionKey
     *            key to decrypt data
     * @return a decrypted value for key 2002
     */
    public Boolean decryptDisplayCardsOnPageVisit(SecureBinary encryptionKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return this.decryptBoolean(encryptionKey, null,
                getDisplayCardsOnPageVisit(),
                "2002");
    }

    /**
     * Return decrypted Boolean for key 2001
     *
     * @param encryptionKey
     *            key to decrypt data
     * @return a decrypted value for key 2001
     */
    public Boolean decryptDisplayLoginsOnPageVisit(SecureBinary encryptionKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return this.decryptBoolean(encryptionKey, null,
                getDisplayLoginsOnPageVisit(),
                "2001");
    }

    /**
     * Return decrypted Boolean for key 2006
     *
     * @param encryptionKey
     *            key to decrypt data
     * @return a decrypted value for key 2006
     */
    public Boolean decryptDisplayMultipleLoginsOnPageVisit(
            SecureBinary encryptionKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return this.decryptBoolean(encryptionKey, null,
                getDisplayMultipleLoginsOnPageVisit(),
                "2006");
    }

    /**
     * Return decrypted Boolean for key 2005
     *
     * @param encryptionKey
     *            key to decrypt data
     * @return a decrypted value for key 2005
     */
    public Boolean decryptDisplaySaveLoginOnPageVisit(SecureBinary encryptionKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return this.decryptBoolean(encryptionKey, null,
                getDisplaySaveLoginOnPageVisit(),
                "2005");
    }

    /**
     * Return decrypted Boolean for key 2004
     *
     * @param encryptionKey
     *            key to decrypt data
     * @return a decrypted value for key 2004
     */
    public Boolean decryptSyncFavorites(SecureBinary encryptionKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return this.decryptBoolean(encryptionKey, null, getSyncFavorites(),
                "2004");
    }

    /**
     * Get byte form of auto collect
     *
     * @return encrypted bytes for key 2000
     */
    @Column(name = "2000")
    public byte[] getAutoCollect() {
        return this.autocollect;
    }

    /**
     * Get byte form of auto fill sites with threats
     *
     * @return encrypted bytes for key 2003
     */
    @Column(name = "2003")
    public byte[] getAutoFillSitesWithThreats() {
        return autofillsiteswiththreats;
    }

    /**
     * Get byte form of attribute display cards on page visit
     *
     * @return encrypted bytes for key 2002
     */
    @Column(name = "2002")
    public byte[] getDisplayCardsOnPageVisit() {
        return displaycardsonpagevisit;
    }

    /**
     * Get byte form of attribute display logins on page visit
     *
     * @return encrypted bytes for key 2001
     */
    @Column(name = "2001")
    public byte[] getDisplayLoginsOnPageVisit() {
        return displayloginsonpagevisit;
    }

    /**
     * Get byte form of attribute display multiple logins on page visit
     *
     * @return encrypted bytes for key 2006
     */
    @Column(name = "2006")
    public byte[] getDisplayMultipleLoginsOnPageVisit() {
        return this.displaymultipleloginsonpagevisit;
    }

    /**
     * Get byte form of attribute display save login on page visit
     *
     * @return encrypted bytes for key 2005
     */
    @Column(name = "2005")
    public byte[] getDisplaySaveLoginOnPageVisit() {
        return this.displaysaveloginonpagevisit;
    }

    /**
     * Get profile id
     *
     * @return profile id
     */
    @Column(name = "0")
    public String getProfileId() {
        return this.profile_id;
    }

    /**
     * Get region
     *
     * @return region
     */
    @Column(name = "4000")
    public String getRegion() {
        return this.region;
    }

    /**
     * Get byte form of sync favorites
     *
     * @return encrypted bytes for key 2004
     */
    @Column(name = "2004")
    public byte[] getSyncFavorites() {
        return this.sync_favorites;
    }

    /**
     * Return exception indicator
     *
     * @return indicator of failure
     */
    @Override
    public boolean suppressException() {
        // Returns false for every Profile, overriding the inherited answer.
        return false;
    }

    /**
     * Set encrypted bytes for key 2000
     *
     * @param encrypted
     *            bytes for key 2000
     */
    public void setAutoCollect(byte[] autocollect) {
        this.autocollect = autocollect;
    }

    /**
     * Set encrypted bytes for key 2003
     *
     * @param encrypted
     *            bytes for key 2003
     */
    public void setAutoFillSitesWithThreats(byte[] autofillsiteswiththreats) {
        this.autofillsiteswiththreats = autofillsiteswiththreats;
    }

    /**
     * Set encrypted bytes for key 2002
     *
     * @param encrypted
     *            bytes for key 2002
     */
    public void setDisplayCardsOnPageVisit(byte[] displaycardsonpagevisit) {
        this.displaycardsonpagevisit = displaycardsonpagevisit;
    }

    /**
     * Set encrypted bytes for key 2001
     *
     * @param encrypted
     *            bytes for key 2001
     */
    public void setDisplayLoginsOnPageVisit(byte[] displayloginsonpagevisit) {
        this.displayloginsonpagevisit = displayloginsonpagevisit;
    }

    /**
     * Set encrypted bytes for key 2006
     *
     * @param encrypted
     *            bytes for key 2006
     */
    public void setDisplayMultipleLoginsOnPageVisit(
            byte[] displaymultipleloginsonpagevisit) {
        this.displaymultipleloginsonpagevisit = displaymultipleloginsonpagevisit;
    }

    /**
     * Set encrypted bytes for key 2005
     *
     * @param encrypted
     *            bytes for key 2005
     */
    public void setDisplaySaveLoginOnPageVisit(
            byte[] displaysaveloginonpagevisit) {
        this.displaysaveloginonpagevisit = displaysaveloginonpagevisit;
    }

    /**
     * Set profile id
     *
     * @param profile_id
     *            profile id
     */
    public void setProfileId(String profile_id) {
        this.profile_id = profile_id;
    }

    /**
     * Set region
     *
     * @param region
     *            region
     */
    public void setRegion(String region) {
        this.region = region;
    }


    /**
     * Sets encrypted bytes for key 2004 as given.
     */
    public void setSyncFavorites(byte[] sync_favorites) {
        this.sync_favorites = sync_favorites;
    }

    /**
     * The profile id is passed on as the object guid, so the id and the guid are the same value.
     */
    public Profile(String profileId) {
        super(profileId);

        mType = VaultObjectType.PROFILE;
    }

    /**
     * A null Boolean means "not set": build() skips that column and leaves the profile's bytes
     * null.
     */
    public static class ProfileBuilder {
        public Profile profile = null;
        public String profileId = "";
        public Boolean autoCollect = null;
        public Boolean displayLoginsOnPageVisit = null;
        public Boolean displayCardsOnPageVisit = null;
        public Boolean autoFillSitesWithThreats = null;
        public Boolean syncFavorites = null;
        public Boolean displaySaveLoginOnPageVisit = null;
        public Boolean displayMultipleLoginsOnPageVisit = null;

        public SecureBinary encryptionKey = null;
        public SecureBinary obfuscationKey = null;

        /**
         * Leaves both keys null, so build() throws InvalidKeyException unless the public key
         * fields are assigned first.
         */
        public ProfileBuilder() {
            encryptionKey = null;
            obfuscationKey = null;
        }

        public ProfileBuilder(SecureBinary encryptionKey, SecureBinary obfuscationKey) {
            this.encryptionKey = encryptionKey;
            this.obfuscationKey = obfuscationKey;
        }

        /**
         * An empty profileId creates a new Profile and runs init(); otherwise that id is reused. A
         * null profileId throws NullPointerException at equals. Region is reset to
         * IdsafeUtils.defaultCountry() on every build, even for an existing id and even when the
         * key check below then throws.
         */
        public Profile build() throws IllegalBlockSizeException, NoSuchProviderException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException {
            // If guid is new
            if (profileId.equals("")) {
                profile = new Profile();

                // A new object has to be initialised
                profile.init();
            } else {
                profile = new Profile(profileId);
            }

            // Set the default region
            profile.setRegion(IdsafeUtils.defaultCountry());

            // Both keys are required. On failure, the profile field already holds the new object
            // with only its region set.
            if (encryptionKey != null && obfuscationKey != null) {
                if (autoCollect != null) {
                    // Each flag is encrypted with both keys. The string passed must match the
                    // @Column name on its getter, for example "2000" for getAutoCollect.
                    profile.setAutoCollect(profile.encryptBoolean(encryptionKey, obfuscationKey, autoCollect,
                            "2000"));
                }

                if (displayLoginsOnPageVisit != null) {
                    profile.setDisplayLoginsOnPageVisit(profile.encryptBoolean(encryptionKey, obfuscationKey, displayLoginsOnPageVisit, "2001"));
                }

                if (displayCardsOnPageVisit != null) {
                    profile.setDisplayCardsOnPageVisit(profile.encryptBoolean(encryptionKey, obfuscationKey, displayCardsOnPageVisit, "2002"));
                }

                if (autoFillSitesWithThreats != null) {
                    profile.setAutoFillSitesWithThreats(profile.encryptBoolean(encryptionKey, obfuscationKey, autoFillSitesWithThreats, "2003"));
                }
                if (syncFavorites != null) {
                    profile.setSyncFavorites(profile.encryptBoolean(encryptionKey, obfuscationKey, syncFavorites, "2004"));
                }

                if (displaySaveLoginOnPageVisit != null) {
                    profile.setDisplaySaveLoginOnPageVisit(profile.encryptBoolean(encryptionKey, obfuscationKey, displaySaveLoginOnPageVisit, "2005"));
                }

                if (displayMultipleLoginsOnPageVisit != null) {
                    profile.setDisplayMultipleLoginsOnPageVisit(profile.encryptBoolean(encryptionKey, obfuscationKey, displayMultipleLoginsOnPageVisit, "2006"));
                }

            } else {
                throw new InvalidKeyException("Encrytpion key and obfuscation key is empty!");
            }

            return profile;
        }

        /**
         * The name is spelled this way; callers must use it as is. Taking a primitive boolean
         * means the flag, once set, is always encrypted and cannot be cleared back to null.
         */
        public ProfileBuilder seAutoFillSitesWithThreats(boolean autoFillSitesWithThreatsTmp) {
            autoFillSitesWithThreats = autoFillSitesWithThreatsTmp;
            return this;
        }

        /**
         * Primitive boolean is autoboxed, so calling this always marks the flag for encryption in
         * build().
         */
        public ProfileBuilder setAutoCollect(boolean autoCollectTmp) {
            autoCollect = autoCollectTmp;
            return this;
        }

        /**
         * The only setter that takes a Boolean. Passing null removes the flag from the next
         * build().
         */
        public ProfileBuilder setDisplayCardsOnPageVisit(Boolean displayCardsOnPageVisitTmp) {
            displayCardsOnPageVisit = displayCardsOnPageVisitTmp;
            return this;
        }

        public ProfileBuilder setDisplayLoginsOnPageVisit(boolean displayLoginsOnPageVisitTmp) {
            displayLoginsOnPageVisit = displayLoginsOnPageVisitTmp;
            return this;
        }

        public ProfileBuilder setDisplayMultipleLoginsOnPageVisit(boolean displayMultipleLoginsOnPageVisitTmp) {
            displayMultipleLoginsOnPageVisit = displayMultipleLoginsOnPageVisitTmp;
            return this;
        }

        public ProfileBuilder setDisplaySaveLoginOnPageVisit(boolean displaySaveLoginOnPageVisitTmp) {
            displaySaveLoginOnPageVisit = displaySaveLoginOnPageVisitTmp;
            return this;
        }

        public ProfileBuilder setProfileId(String profileIdTmp) {
            this.profileId = profileIdTmp;
            return this;
        }

        public ProfileBuilder setSyncFavorites(boolean syncFavoritesTmp) {
            syncFavorites = syncFavoritesTmp;
            return this;
        }
    }
}
