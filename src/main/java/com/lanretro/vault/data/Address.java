package com.lanretro.vault.data;

import app.security.IdsafeUtils;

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
 * Vault address entry. All address fields except the country region are
 * stored encrypted.
 */
@Entity
@Table(name = "/32/IDSC/3")
public class Address extends IdscObject implements Serializable {

    /**
     * Fixed identifier for Java serialization. Changing it makes Address instances serialized
     * earlier fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -2920083924783497072L;

    /** The street. */
    protected byte[] addr_street;

    /** The street_alphabet. */
    protected byte[] addr_street_alphabet;

    /** The street2. */
    protected byte[] addr_street2;

    /** The addr_street2_alphabet. */
    protected byte[] addr_street2_alphabet;

    /** The street3. */
    protected byte[] addr_street3;

    /** The apt_street_house_num. */
    protected byte[] aptstreethousenum;

    /** The city. */
    protected byte[] addr_city;

    /** The city_alphabet. */
    protected byte[] addr_city_alphabet;

    /** The state. */
    protected byte[] addr_state;

    /** The postal. */
    protected byte[] addr_postal;

    /** The country_region. */
    protected String country_region;

    /** The addressname. */
    protected byte[] addressname;
    
    /** The encrypted secure flag. */
    protected byte[] secure;
    
    /**
     * Instantiates a new address.
     */
    public Address() {
        // Every Address carries the ADDRESS object type. This constructor sets no guid;
        // AddressBuilder.build() uses it only for new objects and calls init() right after.
        mType = VaultObjectType.ADDRESS;
    }

    /**
     * Decrypt addr city alphabet.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @return the string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public SecureString decryptAddrCityAlphabet(SecureBinary encryptionKey,
            SecureBinary obfuscationKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException,
            NoSuchProviderException {
        return decryptString(encryptionKey, obfuscationKey,
                this.getAddrCityAlphabet(), "107");
    }

    /**
     * Decrypt addr street2 alphabet.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @return the string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public SecureString decryptAddrStreet2Alphabet(SecureBinary encryptionKey,
            SecureBinary obfuscationKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException,
            NoSuchProviderException {
        // Field id "109" is shared with encryptAddrStreet2Alphabet and with the @Column name on
        // getAddrStreet2Alphabet. Keep all three in step when renumbering. Both keys are handed to
        // decryptString unchanged.
        return decryptString(encryptionKey, obfuscationKey,
                this.getAddrStreet2Alphabet(),
                "109");
    }

    /**
     * Decrypt addr street alphabet.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @return the string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public SecureString decryptAddrStreetAlphabet(SecureBinary encryptionKey,
            SecureBinary obfuscationKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException,
            NoSuchProviderException {
        // Field id "108" matches encryptAddrStreetAlphabet and the @Column name on
        // getAddrStreetAlphabet. Note that the builder calls this field addrStreet1Alphabet while
        // the column accessors drop the 1.
        return decryptString(encryptionKey, obfuscationKey,
                this.getAddrStreetAlphabet(), "108");
    }

    /**
     * Decrypt AddressName.
     *
     * @param encryptionKey
     *            the encryption key
     * @return the string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public SecureString decryptAddressName(SecureBinary encryptionKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {

        return decryptString(encryptionKey, null, this.getAddressName(),
                "2000");
    }

    /**
     * Decrypt apt street house num.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @return the string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public SecureString decryptAptStreetHouseNum(SecureBinary encryptionKey,
            SecureBinary obfuscationKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException,
            NoSuchProviderException {
        // Field id "106" is shared with encryptAptStreetHouseNum and the @Column name on
        // getAptStreetHouseNum. The stored bytes are read through the getter, so a subclass
        // override of the getter changes what is decrypted.
        return decryptString(encryptionKey, obfuscationKey,
                this.getAptStreetHouseNum(), "106");
    }

    /**
     * Decrypt addr city.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @return the string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public SecureString decryptCity(SecureBinary encryptionKey,
            SecureBinary obfuscationKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException,
            NoSuchProviderException {
        // Field id "100" matches encryptAddrCity and the getAddrCity column. reEncryptedCopy calls
        // this to copy the city into a new Address.
        return decryptString(encryptionKey, obfuscationKey, this.getAddrCity(),
                "100");
    }

    /**
     * Decrypt postal.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @return the string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public SecureString decryptPostal(SecureBinary encryptionKey,
            SecureBinary obfuscationKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException,
            NoSuchProviderException {
        // Field id "101" matches encryptAddrPostal and the getAddrPostal column. reEncryptedCopy
        // uses this for the postal code it copies.
        return decryptString(encryptionKey, obfuscationKey,
                this.getAddrPostal(), "101");
    }
    
    /**
     * Decrypt boolean 'secure' 
     *
     * @param encryptionKey
     *            the encryption key
     * @return the Boolean
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public Boolean decryptSecure(SecureBinary encryptionKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptBoolean(encryptionKey, null, this.getSecure(), "2001");
    }    

    /**
     * Decrypt state.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @return the string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public SecureString decryptState(SecureBinary encryptionKey,
            SecureBinary obfuscationKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException,
            NoSuchProviderException {
        // Field id "102" matches encryptAddrState and the getAddrState column. reEncryptedCopy uses
        // this for the state it copies.
        return decryptString(encryptionKey, obfuscationKey,
                this.getAddrState(), "102");
    }

    /**
     * Decrypt street.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @return the string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public SecureString decryptStreet(SecureBinary encryptionKey,
            SecureBinary obfuscationKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException,
            NoSuchProviderException {
        // Field id "103" matches encryptAddrStreet and the getAddrStreet column. This is the
        // street that the builder receives through setAddress1.
        return decryptString(encryptionKey, obfuscationKey,
                this.getAddrStreet(), "103");
    }

    /**
     * Decrypt street2.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @return the string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public SecureString decryptStreet2(SecureBinary encryptionKey,
            SecureBinary obfuscationKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException,
            NoSuchProviderException {
        // Field id "104" matches encryptAddrStreet2 and the getAddrStreet2 column. The builder
        // receives this value through setAddress2.
        return decryptString(encryptionKey, obfuscationKey,
                this.getAddrStreet2(), "104");
    }

    /**
     * Decrypt street3.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @return the string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public SecureString decryptStreet3(SecureBinary encryptionKey,
            SecureBinary obfuscationKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException,
            NoSuchProviderException {
        // Field id "105" matches encryptAddrStreet3 and the getAddrStreet3 column. reEncryptedCopy
        // does not read this field, so it is not carried into the Address that method returns.
        return decryptString(encryptionKey, obfuscationKey,
                this.getAddrStreet3(), "105");
    }

    /**
     * Encrypt addr city.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @param originalString
     *            the original string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public void encryptAddrCity(SecureBinary encryptionKey,
            SecureBinary obfuscationKey, SecureString originalString)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        // The ciphertext replaces the stored city array. Calling this again overwrites the
        // previous value. Field id "100" must match decryptCity.
        this.setAddrCity(encryptSecureString(encryptionKey, obfuscationKey,
                originalString, "100"));
    }

    /**
     * Encrypt addr city alphabet.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @param originalString
     *            the original string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public void encryptAddrCityAlphabet(SecureBinary encryptionKey,
            SecureBinary obfuscationKey, SecureString originalString)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        // Field id "107" must match decryptAddrCityAlphabet and getAddrCityAlphabet. The result is
        // stored through the setter, so an override of setAddrCityAlphabet sees every encrypted
        // value.
        this.setAddrCityAlphabet(encryptSecureString(encryptionKey,
                obfuscationKey, originalString,
                "107"));
    }

    /**
     * Encrypt addr postal.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @param originalString
     *            the original string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public void encryptAddrPostal(SecureBinary encryptionKey,
            SecureBinary obfuscationKey, SecureString originalString)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        // Field id "101" must match decryptPostal and getAddrPostal. The encrypted bytes replace
        // any earlier postal value.
        this.setAddrPostal(encryptSecureString(encryptionKey, obfuscationKey,
                originalString, "101"));
    }

    /**
     * Encrypt addr state.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @param originalString
     *            the original string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public void encryptAddrState(SecureBinary encryptionKey,
            SecureBinary obfuscationKey, SecureString originalString)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        // Field id "102" must match decryptState and getAddrState. The encrypted bytes replace any
        // earlier state value.
        this.setAddrState(encryptSecureString(encryptionKey, obfuscationKey,
                originalString, "102"));
    }

    /**
     * Encrypt addr street.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @param originalString
     *            the original string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public void encryptAddrStreet(SecureBinary encryptionKey,
            SecureBinary obfuscationKey, SecureString originalString)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        // Field id "103" must match decryptStreet and getAddrStreet. The builder's address1 value
        // lands here.
        this.setAddrStreet(encryptSecureString(encryptionKey, obfuscationKey,
                originalString, "103"));
    }

    /**
     * Encrypt addr street2.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @param originalString
     *            the original string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public void encryptAddrStreet2(SecureBinary encryptionKey,
            SecureBinary obfuscationKey, SecureString originalString)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        // Field id "104" must match decryptStreet2 and getAddrStreet2. The builder's address2
        // value lands here.
        this.setAddrStreet2(encryptSecureString(encryptionKey, obfuscationKey,
                originalString, "104"));
    }

    /**
     * Encrypt addr street2 alphabet.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @param originalString
     *            the original string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public void encryptAddrStreet2Alphabet(SecureBinary encryptionKey,
            SecureBinary obfuscationKey, SecureString originalString)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        // Field id "109" must match decryptAddrStreet2Alphabet and getAddrStreet2Alphabet.
        this.setAddrStreet2Alphabet(encryptSecureString(encryptionKey,
                obfuscationKey, originalString,
                "109"));
    }

    /**
     * Encrypt addr street3.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @param originalString
     *            the original string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public void encryptAddrStreet3(SecureBinary encryptionKey,
            SecureBinary obfuscationKey, SecureString originalString)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        // Field id "105" must match decryptStreet3 and getAddrStreet3. The builder's address3
        // value lands here.
        this.setAddrStreet3(encryptSecureString(encryptionKey, obfuscationKey,
                originalString, "105"));
    }

    /**
     * Encrypt addr street alphabet.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @param originalString
     *            the original string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public void encryptAddrStreetAlphabet(SecureBinary encryptionKey,
            SecureBinary obfuscationKey, SecureString originalString)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        // Field id "108" must match decryptAddrStreetAlphabet and getAddrStreetAlphabet. The
        // builder's addrStreet1Alphabet value lands here.
        this.setAddrStreetAlphabet(encryptSecureString(encryptionKey,
                obfuscationKey, originalString,
                "108"));
    }

    /**
     * Encrypt AddressName.
     *
     * @param encryptionKey
     *            the encryption key
     * @param originalString
     *            the original string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public void encryptAddressName(SecureBinary encryptionKey,
            SecureString originalString) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException,
            NoSuchProviderException {
        this.setAddressName(encryptSecureString(encryptionKey, null,
                originalString, "2000"));
    }

    /**
     * Encrypt apt street house num.
     *
     * @param encryptionKey
     *            the encryption key
     * @param obfuscationKey
     *            the obfuscation key
     * @param originalString
     *            the original string
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws IllegalBlockSizeException
     *             the illegal block size exception
     * @throws NoSuchPaddingException
     *             the no such padding exception
     * @throws BadPaddingException
     *             the bad padding exception
     * @throws InvalidAlgorithmParameterException
     *             the invalid algorithm parameter exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    public void encryptAptStreetHouseNum(SecureBinary encryptionKey,
            SecureBinary obfuscationKey, SecureString originalString)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        // Field id "106" must match decryptAptStreetHouseNum and getAptStreetHouseNum.
        this.setAptStreetHouseNum(encryptSecureString(encryptionKey,
                obfuscationKey, originalString,
                "106"));
    }
    
    /**
     * Encrypt secure bit
     * @param encryptionKey
     * @param secure
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     * @throws BadPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchProviderException
     */
    public void encryptSecure(SecureBinary encryptionKey,
            Boolean secure) throws InvalidKeyException,
            UnsupportedEncodingException, NoSuchAlgorithmException,
            IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException,
            NoSuchProviderException {
        // The flag passes through IdsafeUtils.booleanOrFalse before encryption. Like the address
        // name, it uses only the encryption key. Field id "2001" must match decryptSecure.
        this.setSecure(encryptBoolean(encryptionKey, null, IdsafeUtils.booleanOrFalse(secure),
                "2001"));
    }
    
    
    
    
    /**
     * Gets the addr city.
     *
     * @return the addr city
     */
    @Column(name = "100")
    public byte[] getAddrCity() {

        // Returns the stored ciphertext array itself, not a copy. Changing its contents changes
        // this object. Plain text is only available through decryptCity.
        return addr_city;
    }

    /**
     * Gets the addr city alphabet.
     *
     * @return the addr city alphabet
     */
    @Column(name = "107")
    public byte[] getAddrCityAlphabet() {

        return addr_city_alphabet;
    }

    /**
     * Gets the addr postal.
     *
     * @return the addr postal
     */
    @Column(name = "101")
    public byte[] getAddrPostal() {

        return addr_postal;
    }

    /**
     * Gets the addr state.
     *
     * @return the addr state
     */
    @Column(name = "102")
    public byte[] getAddrState() {

        return addr_state;
    }

    /**
     * Gets the addr street.
     *
     * @return the addr street
     */
    @Column(name = "103")
    public byte[] getAddrStreet() {

        return addr_street;
    }

    /**
     * Gets the addr street2.
     *
     * @return the addr street2
     */
    @Column(name = "104")
    public byte[] getAddrStreet2() {

        return addr_street2;
    }

    /**
     * Gets the addr street2 alphabet.
     *
     * @return the addr street2 alphabet
     */
    @Column(name = "109")
    public byte[] getAddrStreet2Alphabet() {

        return addr_street2_alphabet;
    }

    /**
     * Gets the addr street3.
     *
     * @return the addr street3
     */
    @Column(name = "105")
    public byte[] getAddrStreet3() {

        return addr_street3;
    }

    /**
     * Gets the addr street alphabet.
     *
     * @return the addr street alphabet
     */
    @Column(name = "108")
    public byte[] getAddrStreetAlphabet() {

        return addr_street_alphabet;
    }

    /**
     * Gets the address name.
     *
     * @return the address name
     */
    @Column(name = "2000")
    public byte[] getAddressName() {

        return addressname;
    }

    /**
     * Gets the apt street house num.
     *
     * @return the apt street house num
     */
    @Column(name = "106")
    public byte[] getAptStreetHouseNum() {

        return aptstreethousenum;
    }

    /**
     * Gets the country_region.
     *
     * @return the country_region
     */
    @Column(name = "4000")
    public String getCountryRegion() {

        // Country region is the only column held as a plain String. It has no encrypt or decrypt
        // pair, and it is read and written as is.
        return country_region;
    }    
    
    /**
     * Gets the encrypted secure flag.
     * 
     * @return the encrypted secure flag
     */
    @Column(name = "2001")
    public byte[] getSecure() {

        // Holds the encrypted flag bytes. Use decryptSecure to get the Boolean.
        return secure;
    }
    
    /**
     * Sets the addr city.
     *
     * @param addr_city
     *            the new addr city
     */
    public void setAddrCity(byte[] addr_city) {

        // Stores the caller's array reference. Later changes to that array show up in this field.
        this.addr_city = addr_city;
    }

    /**
     * Sets the addr city alphabet.
     *
     * @param addr_city_alphabet
     *            the new addr city alphabet
     */
    public void setAddrCityAlphabet(byte[] addr_city_alphabet) {

        this.addr_city_alphabet = addr_city_alphabet;
    }

    /**
     * Sets the addr postal.
     *
     * @param addr_postal
     *            the new addr postal
     */
    public void setAddrPostal(byte[] addr_postal) {

        this.addr_postal = addr_postal;
    }

    /**
     * Sets the addr state.
     *
     * @param addr_state
     *            the new addr state
     */
    public void setAddrState(byte[] addr_state) {

        this.addr_state = addr_state;
    }

    /**
     * Sets the addr street.
     *
     * @param addr_street
     *            the new addr street
     */
    public void setAddrStreet(byte[] addr_street) {

        this.addr_street = addr_street;
    }

    /**
     * Sets the addr street2.
     *
     * @param addr_street2
     *            the new addr street2
     */
    public void setAddrStreet2(byte[] addr_street2) {

        this.addr_street2 = addr_street2;
    }

    /**
     * Sets the addr street2 alphabet.
     *
     * @param addr_street2_alphabet
     *            the new addr street2 alphabet
     */
    public void setAddrStreet2Alphabet(byte[] addr_street2_alphabet) {

        this.addr_street2_alphabet = addr_street2_alphabet;
    }

    /**
     * Sets the addr street3.
     *
     * @param addr_street3
     *            the new addr street3
     */
    public void setAddrStreet3(byte[] addr_street3) {

        this.addr_street3 = addr_street3;
    }

    /**
     * Sets the addr street alphabet.
     *
     * @param addr_street_alphabet
     *            the new addr street alphabet
     */
    public void setAddrStreetAlphabet(byte[] addr_street_alphabet) {

        this.addr_street_alphabet = addr_street_alphabet;
    }

    /**
     * Sets the address name.
     *
     * @param addressname
     *            the new address name
     */
    public void setAddressName(byte[] addressname) {

        this.addressname = addressname;
    }

    /**
     * Sets the apt street house num.
     *
     * @param aptstreethousenum
     *            the new apt street house num
     */
    public void setAptStreetHouseNum(byte[] aptstreethousenum) {

        this.aptstreethousenum = aptstreethousenum;
    }

    /**
     * Sets the country_region.
     *
     * @param country_region
     *            the new country_region
     */
    public void setCountryRegion(String country_region) {

        this.country_region = country_region;
    }
    
    /**
     * Sets the encrypted secure flag.
     *
     * @param secure the encrypted secure flag
     */
    public void setSecure(byte []secure) {
        this.secure = secure;
    }
        
    
    /**
     * Rebuilds a new Address from this one by decrypting some of its fields and encrypting them
     * again with the same key pair.
     */
    @Override
    public Address reEncryptedCopy(SecureBinary encryptionKey, SecureBinary obfuscationKey)
            throws InvalidVaultPasswordException, VaultException {

        // The builder gets keys but no guid. build() therefore takes the empty-guid path and
        // creates a fresh Address with init(), not one sharing this object's guid.
        AddressBuilder builder = new AddressBuilder(encryptionKey, obfuscationKey);

        try {
            // Only street, street2, city, state and postal code are decrypted and passed on.
            // Street3, the apartment number, the alphabet fields, the name, country region, secure
            // flag and favorite are left unset in the returned Address.
            return builder.setAddress1(this.decryptStreet(encryptionKey, obfuscationKey))
                    .setAddress2(this.decryptStreet2(encryptionKey, obfuscationKey))
                    .setCity(this.decryptCity(encryptionKey, obfuscationKey))
                    .setState(this.decryptState(encryptionKey, obfuscationKey))
                    .setPostalCode(this.decryptPostal(encryptionKey, obfuscationKey)).build();

        } catch (Exception e) {
            // Any failure becomes a null return instead of an exception. This covers a decryption
            // error and the InvalidKeyException that build() throws when either key is null.
            // Callers must check for null.
            return null;
        }
    }

    /**
     * Instantiates a new address.
     *
     * @param guid
     *            the guid
     */
    public Address(String guid) {

        // Java requires the superclass constructor to run first. The type is set after it so that
        // both constructors leave mType as ADDRESS.
        super(guid);
        mType = VaultObjectType.ADDRESS;
    }

    /**
     * Builder that creates an Address and encrypts the given fields into it.
     */
    public static class AddressBuilder {

        /** The guid. */
        public String guid = "";

        /** The address. */
        public Address address = null;

        /** The encryptionKey. */
        public SecureBinary encryptionKey = null;

        /** The obfuscationKey. */
        public SecureBinary obfuscationKey = null;

        /** The address1 . */
        public SecureString address1 = null;

        /** The address2 . */
        public SecureString address2 = null;

        /** The address3 . */
        public SecureString address3 = null;

        /** The city . */
        public SecureString city = null;

        /** The state. */
        public SecureString state = null;

        /** The postal code. */
        public SecureString postalCode = null;

        /** The apt street house num. */
        public SecureString aptStreetHouseNum = null;

        /** The addr city alphabet. */
        public SecureString addrCityAlphabet = null;

        /** The addr street1 alphabet. */
        public SecureString addrStreet1Alphabet = null;

        /** The addr street2 alphabet. */
        public SecureString addrStreet2Alphabet = null;

        /** The addressname. */
        public SecureString addressName = null;

        /** The country region. */
        public String countryRegion = null;
        
        /** The secure bit */
        public Boolean secure = null;

        /** The favorite bit. */
        public Boolean favorite = null;

        /**
         * Instantiates a new address builder.
         */
        public AddressBuilder() {

            this.encryptionKey = null;
            this.obfuscationKey = null;

            this.address1 = null;
            this.address2 = null;
            this.address3 = null;
            this.city = null;
            this.state = null;
            this.postalCode = null;
            this.aptStreetHouseNum = null;
            this.addrCityAlphabet = null;
            this.addrStreet1Alphabet = null;
            this.addrStreet2Alphabet = null;
            this.addressName = null;
            this.countryRegion = null;
            this.secure = null;
            this.favorite = null;
        }

        /**
         * Builds the address.
         *
         * @return the address
         * @throws IllegalBlockSizeException
         *             the illegal block size exception
         * @throws NoSuchProviderException
         *             the no such provider exception
         * @throws InvalidKeyException
         *             the invalid key exception
         * @throws NoSuchAlgorithmException
         *             the no such algorithm exception
         * @throws NoSuchPaddingException
         *             the no such padding exception
         * @throws BadPaddingException
         *             the bad padding exception
         * @throws InvalidAlgorithmParameterException
         *             the invalid algorithm parameter exception
         * @throws UnsupportedEncodingException
         *             the unsupported encoding exception
         */
        public Address build() throws IllegalBlockSizeException,
                NoSuchProviderException, InvalidKeyException,
                NoSuchAlgorithmException, NoSuchPaddingException,
                BadPaddingException, InvalidAlgorithmParameterException,
                UnsupportedEncodingException {

            // The guid must not be null, because setGuid(null) makes this equals call throw
            // NullPointerException. An empty guid means a new object.
            if (this.guid.equals("")) {

                this.address = new Address();
                // init() runs only for a new object. An Address built with an existing guid keeps
                // the guid handed to its constructor.
                this.address.init();
            } else {
                this.address = new Address(this.guid);
            }

            // This check comes after the Address is created, so a missing key throws before any
            // field is written, and the partly made object is not returned. Both keys are required
            // even when only addressName or secure are set, though those two use the encryption
            // key alone.
            if ((this.encryptionKey == null) || (this.obfuscationKey == null)) {
                throw new InvalidKeyException(
                        "Encrytpion key and obfuscation key is empty!");
            }

            // Set favorite
            if (favorite != null) {
                // Favorite is stored through the inherited setter without encryption.
                this.address.setFavorite(favorite);
            }
            
            // Encrypt Address 1 / Street
            if (address1 != null) {

                // Each field is encrypted only when the builder holds a value for it. A null
                // builder field leaves the matching column null rather than encrypting an empty
                // value. Each step writes its own column, so the order of these blocks does not
                // change the result.
                this.address.encryptAddrStreet(this.encryptionKey,
                        this.obfuscationKey, address1);
            }

            // Encrypt Address 2 / Street2
            if (address2 != null) {

                this.address.encryptAddrStreet2(this.encryptionKey,
                        this.obfuscationKey, address2);
            }

            // Encrypt Address 3 / Street3
            if (address3 != null) {

                this.address.encryptAddrStreet3(this.encryptionKey,
                        this.obfuscationKey, address3);
            }

            // Encrypt City
            if (city != null) {

                this.address.encryptAddrCity(this.encryptionKey,
                        this.obfuscationKey, city);
            }

            // Encrypt State
            if (state != null) {

                this.address.encryptAddrState(this.encryptionKey,
                        this.obfuscationKey, state);
            }

            // Encrypt PostalCode
            if (postalCode != null) {

                this.address.encryptAddrPostal(this.encryptionKey,
                        this.obfuscationKey, postalCode);
            }

            // Encrypt AptStreetHouseNum
            if (aptStreetHouseNum != null) {

                this.address.encryptAptStreetHouseNum(this.encryptionKey,
                        this.obfuscationKey, aptStreetHouseNum);
            }

            // Encrypt addrCityAlphabet
            if (addrCityAlphabet != null) {

                this.address.encryptAddrCityAlphabet(this.encryptionKey,
                        this.obfuscationKey, addrCityAlphabet);
            }

            // Encrypt addrStreet1Alphabet
            if (addrStreet1Alphabet != null) {

                this.address.encryptAddrStreetAlphabet(this.encryptionKey,
                        this.obfuscationKey, addrStreet1Alphabet);
            }

            // Encrypt addrStreet2Alphabet
            if (addrStreet2Alphabet != null) {

                this.address.encryptAddrStreet2Alphabet(this.encryptionKey,
                        this.obfuscationKey, addrStreet2Alphabet);
            }

            // Encrypt addressName
            if (addressName != null) {

                // The address name is encrypted with the encryption key only, matching
                // decryptAddressName.
                this.address.encryptAddressName(this.encryptionKey, addressName);
            }

            // Set countryRegion
            if (countryRegion != null) {
                // Country region is copied as plain text, the only field set without encryption
                // apart from favorite.
                this.address.setCountryRegion(countryRegion);
            }

            // Encrypt secure flag
            if (secure != null) {
                // Passes the flag without unwrapping it, so the same Boolean reaches
                // encryptSecure, which applies IdsafeUtils.booleanOrFalse itself.
                this.address.encryptSecure(encryptionKey, secure);
            }
            // Each build() call creates and stores a new Address in this.address. Two calls return
            // two distinct objects, and the field keeps the last one.
            return this.address;

        }

        /**
         * Sets the address city alphabet.
         *
         * @param addrCityAlphabet
         *            the addr city alphabet
         * @return the address builder
         */
        public AddressBuilder setAddrCityAlphabet(SecureString addrCityAlphabet) {

            this.addrCityAlphabet = addrCityAlphabet;
            return this;
        }

        /**
         * Sets the address street1 alphabet.
         *
         * @param addrStreet1Alphabet
         *            the addr street1 alphabet
         * @return the address builder
         */
        public AddressBuilder setAddrStreet1Alphabet(
                SecureString addrStreet1Alphabet) {

            this.addrStreet1Alphabet = addrStreet1Alphabet;
            return this;
        }

        /**
         * Sets the address street2 alphabet.
         *
         * @param addrStreet2Alphabet
         *            the addr street2 alphabet
         * @return the address builder
         */
        public AddressBuilder setAddrStreet2Alphabet(
                SecureString addrStreet2Alphabet) {

            this.addrStreet2Alphabet = addrStreet2Alphabet;
            return this;
        }
        
        /**
         * Sets the Address 1.
         *
         * @param address1 the Address 1
         * @return the builder
         */
        public AddressBuilder setAddress1(SecureString address1) {

            this.address1 = address1;
            return this;
        }


        /**
         * Sets the Address 2.
         *
         * @param address2 the Address 2  
         * @return the builder
         */
        public AddressBuilder setAddress2(SecureString address2) {

            this.address2 = address2;
            return this;
        }


        /**
         * Sets the Address 3.
         *
         * @param address3 the Address 3
         * @return the builder
         */
        public AddressBuilder setAddress3(SecureString address3) {

            this.address3 = address3;
            return this;
        }
        
        /**
         * Sets the apt street house num.
         *
         * @param aptStreetHouseNum
         *            the apt street house num
         * @return the address builder
         */
        public AddressBuilder setAptStreetHouseNum(
                SecureString aptStreetHouseNum) {

            this.aptStreetHouseNum = aptStreetHouseNum;
            return this;
        }

        /**
         * Sets the city.
         *
         * @param city
         *            the city
         * @return the address builder
         */
        public AddressBuilder setCity(SecureString city) {

            this.city = city;
            return this;
        }
               
        /**
         * Sets the favorite bit.
         * @param favorite
         * @return the address builder
         */
        public AddressBuilder setFavirote(Boolean favorite) {

            // Unlike the other builder setters, this one stores the result of
            // IdsafeUtils.booleanOrFalse instead of the raw argument. build() sets favorite only
            // when that result is not null.
            this.favorite = IdsafeUtils.booleanOrFalse(favorite);
            return this;
        }
        
        /**
         * Sets the guid.
         *
         * @param guid
         *            the guid
         * @return the Address builder
         */
        public AddressBuilder setGuid(String guid) {

            // The value is stored without a check. A null guid is kept and makes build() throw.
            this.guid = guid;
            return this;
        }

        

        /**
         * Sets the postal code.
         *
         * @param postalCode
         *            the postal code
         * @return the address builder
         */
        public AddressBuilder setPostalCode(SecureString postalCode) {

            this.postalCode = postalCode;
            return this;
        }

        /**
         * Sets the state.
         *
         * @param state
         *            the state
         * @return the address builder
         */
        public AddressBuilder setState(SecureString state) {

            this.state = state;
            return this;
        }

        /**
         * Instantiates a new address builder.
         *
         * @param encryptionKey
         *            the encryption key
         * @param obfuscationKey
         *            the obfuscation key
         */
        public AddressBuilder(SecureBinary encryptionKey,
                SecureBinary obfuscationKey) {

            // guid keeps its initializer "", so a builder made through this constructor creates a
            // new object unless setGuid is called.
            this.address1 = null;
            this.address2 = null;
            this.address3 = null;
            this.city = null;
            this.state = null;
            this.postalCode = null;
            this.aptStreetHouseNum = null;
            this.addrCityAlphabet = null;
            this.addrStreet1Alphabet = null;
            this.addrStreet2Alphabet = null;
            this.addressName = null;
            this.countryRegion = null;
            this.secure = null;
            this.favorite = null;
            // The keys are kept by reference. build() rejects the builder if either one is null.
            this.encryptionKey = encryptionKey;
            this.obfuscationKey = obfuscationKey;
        }

    }
}
