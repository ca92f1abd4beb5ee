package com.lanretro.vault.data;

import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.idsc.data.type.SecureString;
import com.lanretro.vault.data.annotations.Column;
import com.lanretro.vault.data.annotations.Entity;
import com.lanretro.vault.data.annotations.Table;
import com.lanretro.vault.data.type.VaultObjectType;
import com.lanretro.vault.exception.InvalidVaultPasswordException;
import com.lanretro.vault.exception.VaultException;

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
 * BreachesPassword entity stored in vault, corresponds to obj_type = 21
 *
 */
@Entity
@Table(name = "/32/IDSC/21")
public class PasswordBreaches extends IdscObject implements Serializable {
    /**
     * Serialized forms carry this value; changing it makes earlier serialized objects fail to
     * deserialize.
     */
    private static final long serialVersionUID = 8349549411316543417L;
    /**
     * The three long timestamps are stored as plain values. The byte[] fields hold ciphertext
     * produced by the encrypt methods below.
     */
    protected long createdAt;
    protected long lastUsedAt;
    protected byte[] password;
    protected byte[] type;
    protected byte[] domain;
    protected byte[] breachId;
    protected long date;

    public PasswordBreaches() {
        super();

        mType = VaultObjectType.PASSWORD_BREACHES;
    }

    /**
     * Return decrypted SecureString object for key 5027
     *
     * @param encryptionKey
     *            key to encrypt and decrypt
     * @return a decrypted secure string for key 5027
     */
    public SecureString decryptBreachId(SecureBinary encryptionKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return this.decryptString(encryptionKey, null, getBreachId(), "5027");
    }

    /**
     * Return decrypted SecureString object for key 5000
     *
     * @param encryptionKey
     *            key to encrypt and decrypt
     * @return a decrypted secure string for key 5000
     */
    public SecureString decryptDomain(SecureBinary encryptionKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return this.decryptString(encryptionKey, null, getDomain(), "5000");
    }

    /**
     * Return decrypted SecureString object for key 101
     *
     * @param encryptionKey
     *            key to encrypt and decrypt
     * @param obfuscationKey
     *            key to obfuscat
     * @return a decrypted secure string for key 101
     */
    public SecureString decryptPassword(
            SecureBinary encryptionKey,
            SecureBinary obfuscationKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return this.decryptString(encryptionKey, obfuscationKey, getPassword(), "101");
    }

    /**
     * Return decrypted SecureString object for key 5024
     *
     * @param encryptionKey
     *            key to encrypt and decrypt
     * @return a decrypted secure string for key 5024
     */
    public SecureString decryptType(SecureBinary encryptionKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        // Column "5024" is read through getBreachType, not a getType accessor.
        return this.decryptString(encryptionKey, null, getBreachType(), "5024");
    }

    /**
     * Encrypt value for key 5027
     *
     * @param encryptionKey
     *            key to encrypt data
     * @param breachId
     *            breach id to encrypt
     *
     */
    public void encryptBreachId(SecureBinary encryptionKey, SecureString breachId)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        // Each encrypt method passes its column name as the key string. It must match the @Column
        // name on the getter, or the matching decrypt call will not line up with it.
        this.setBreachId(this.encryptSecureString(encryptionKey, null, breachId,
                "5027"));
    }

    /**
     * Encrypt value for key 5000
     *
     * @param encryptionKey
     *            key to encrypt data
     * @param domain
     *            domain that record breach password
     *
     */
    public void encryptDomain(SecureBinary encryptionKey, SecureString domain)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        this.setDomain(this.encryptSecureString(encryptionKey, null, domain,
                "5000"));
    }

    /**
     * Encrypt value for key 101
     *
     * @param encryptionKey
     *            key to encrypt data
     * @param obfuscationKey
     *            key to obfuscate
     * @param password
     *            breached password
     *
     */
    public void encryptPassword(SecureBinary encryptionKey, SecureBinary obfuscationKey, SecureString password)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        // If encryption throws, the setter is never reached and the old bytes remain.
        this.setPassword(this.encryptSecureString(encryptionKey, obfuscationKey, password,
                "101"));
    }

    /**
     * Encrypt value for key 5024
     *
     * @param encryptionKey
     *            key to encrypt data
     * @param type
     *            breach type
     *
     */
    public void encryptType(SecureBinary encryptionKey, SecureString type)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        this.setBreachType(this.encryptSecureString(encryptionKey, null, type,
                "5024"));
    }

    /**
     * @return the breachId
     */
    @Column(name = "5027")
    public byte[] getBreachId() {
        return breachId;
    }

    /**
     * Get byte form of object attribute breach type
     *
     * @return encrypted bytes for key 5024
     */
    @Column(name = "5024")
    public byte[] getBreachType() {
        // The field is named type, but its accessors are getBreachType and setBreachType.
        return this.type;
    }

    /**
     * @return the createdAt
     */
    @Column(name = "5005")
    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * @return the date
     */
    @Column(name = "5028")
    public long getDate() {
        return date;
    }

    /**
     * @return the domain
     */
    @Column(name = "5000")
    public byte[] getDomain() {
        return domain;
    }

    /**
     * @return the lastUsedAt
     */
    @Column(name = "5006")
    public long getLastUsedAt() {
        return lastUsedAt;
    }

    /**
     * @return the password
     */
    @Column(name = "101")
    public byte[] getPassword() {
        return password;
    }

    /**
     * @param breachId the breachId to set
     */
    public void setBreachId(byte[] breachId) {
        this.breachId = breachId;
    }

    /**
     * Set encrypted bytes for key 5024
     *
     * @param encrypted
     *            bytes for key 5024
     */
    public void setBreachType(byte[] type) {
        this.type = type;
    }

    /**
     * @param createdAt the createdAt to set
     */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * @param date the date to set
     */
    public void setDate(long date) {
        this.date = date;
    }

    /**
     * @param domain the domain to set
     */
    public void setDomain(byte[] domain) {
        this.domain = domain;
    }

    /**
     * @param lastUsedAt the lastUsedAt to set
     */
    public void setLastUsedAt(long lastUsedAt) {
        this.lastUsedAt = lastUsedAt;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(byte[] password) {
        this.password = password;
    }

    /**
     * Rebuilds the record by decrypting every field and re-encrypting through the builder with the
     * given keys. No guid is passed to the builder, so the result is always a new object with its
     * own init() identity. Timestamps equal to 0 are not copied.
     */
    @Override
    public PasswordBreaches reEncryptedCopy(SecureBinary encryptionKey, SecureBinary obfuscationKey) throws InvalidVaultPasswordException, VaultException {
        PasswordBreachesBuilder builder = new PasswordBreachesBuilder(encryptionKey, obfuscationKey);

        try {
            // Both keys must be non-null. The builder throws InvalidKeyException otherwise, and
            // that is turned into null below.
            return builder.setPassword(decryptPassword(encryptionKey, obfuscationKey))
                .setType(decryptType(encryptionKey))
                .setDomain(decryptDomain(encryptionKey))
                .setBreachId(decryptBreachId(encryptionKey))
                .setDate(date)
                .setCreatedAt(getCreatedAt())
                .setLastUsedAt(getLastUsedAt())
                .build();
        } catch (Exception e) {
            // Any failure returns null: a decrypt error, missing keys, or a build error. Callers
            // must check for null rather than catch an exception.
            return null;
        }
    }

    public PasswordBreaches(String guid) {
        super(guid);

        mType = VaultObjectType.PASSWORD_BREACHES;
    }

    /**
     * Fields are public and left null or 0 until set. build() treats null and 0 as "not given".
     */
    public static class PasswordBreachesBuilder {
        public PasswordBreaches passwordBreaches = null;
        public String guid = "";

        public com.lanretro.idsc.data.type.SecureString password = null;
        public com.lanretro.idsc.data.type.SecureString type = null;
        public com.lanretro.idsc.data.type.SecureString domain = null;
        public com.lanretro.idsc.data.type.SecureString breachId = null;
        public long date = 0;
        public long createdAt = 0;
        public long lastUsedAt = 0;

        public SecureBinary encryptionKey;
        public SecureBinary obfuscationKey;

        public PasswordBreachesBuilder(SecureBinary encryptionKey, SecureBinary obfuscationKey) {
            this.encryptionKey = encryptionKey;
            this.obfuscationKey = obfuscationKey;
        }

        /**
         * An empty guid creates a new object and runs init(); otherwise the guid is reused. A null
         * guid throws NullPointerException at equals. A new object is made on every call.
         */
        public PasswordBreaches build() throws IllegalBlockSizeException,
            NoSuchProviderException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, UnsupportedEncodingException {
            // If guid is new
            if (guid.equals("")) {
                passwordBreaches = new PasswordBreaches();

                // A new object has to be initialised
                passwordBreaches.init();
            } else {
                passwordBreaches = new PasswordBreaches(guid);
            }

            if (this.encryptionKey != null && this.obfuscationKey != null) {

                if (password != null)
                    passwordBreaches.encryptPassword(this.encryptionKey, this.obfuscationKey, password);

                if (type != null)
                    passwordBreaches.encryptType(this.encryptionKey, type);

                if (domain != null)
                    passwordBreaches.encryptDomain(this.encryptionKey, domain);

                if (breachId != null)
                    passwordBreaches.encryptBreachId(this.encryptionKey, breachId);

                // 0 counts as unset, so a timestamp of exactly 0 is never written. The object
                // keeps the value its constructor or init() left.
                if (0 != date)
                    passwordBreaches.setDate(date);

                if (0 != createdAt)
                    passwordBreaches.setCreatedAt(createdAt);

                if (0 != lastUsedAt)
                    passwordBreaches.setLastUsedAt(lastUsedAt);
            } else {
                throw new InvalidKeyException("Encrytpion key and obfuscation key is empty!");
            }

            return this.passwordBreaches;
        }

        public PasswordBreachesBuilder setBreachId(SecureString breachId) {
            this.breachId = breachId;

            return this;
        }

        public PasswordBreachesBuilder setCreatedAt(long createdAt) {
            this.createdAt = createdAt;

            return this;
        }

        public PasswordBreachesBuilder setDate(long date) {
            this.date = date;

            return this;
        }

        public PasswordBreachesBuilder setDomain(SecureString domain) {
            this.domain = domain;

            return this;
        }

        /**
         * Pass a non-empty guid to reuse an existing id. Leave it as "" to get a fresh object.
         */
        public PasswordBreachesBuilder setGuid(String guid) {
            this.guid = guid;

            return this;
        }

        public PasswordBreachesBuilder setLastUsedAt(long lastUsedAt) {
            this.lastUsedAt = lastUsedAt;

            return this;
        }

        public PasswordBreachesBuilder setPassword(SecureString password) {
            this.password = password;

            return this;
        }

        public PasswordBreachesBuilder setType(SecureString type) {
            this.type = type;

            return this;
        }
    }
}
