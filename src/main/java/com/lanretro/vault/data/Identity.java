/*
 * Holds one identity record as an entity whose personal-data fields are stored mostly as encrypted
 * byte arrays, while address, credit card and country/region stay plain strings. Each encrypt
 * method takes a plaintext SecureString or Boolean, runs it through the inherited
 * encryptSecureString or encryptBoolean with a field tag, and stores the bytes through the
 * matching setter. Each decrypt method reads those bytes back through the getter with the same
 * tag. Reading a field back requires the same key pair and tag that wrote it. IdentityBuilder
 * gathers plaintext values and, in build(), runs the encrypt methods on a fresh entity;
 * reEncryptedCopy decrypts fields and feeds them through a builder to produce a new entity.
 */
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
 * Contains identity object, containing identity specific user data.
 */
@Table(name = "/32/IDSC/2")
@Entity
public class Identity extends IdscObject implements Serializable {

    /**
     * Fixed serialization version, so instances written with Serializable can still be read after
     * compatible changes to the class.
     */
    private static final long serialVersionUID = -8279092525216676638L;

    protected String address; // 4001
    protected String creditcard; // 4000
    protected String country_region; // 4002
    /**
     * Every byte[] field from here down holds ciphertext produced by the inherited helpers, or
     * null when it has never been set. A field can only be read back through the decrypt method
     * that uses the same tag string it was written with.
     */
    protected byte[] cardname; // 2000
    protected byte[] dob_day; // 108
    protected byte[] dob_month; // 109
    protected byte[] dob_year; // 110
    protected byte[] email; // 111
    protected byte[] firstname; // 100
    protected byte[] firstname_alphabet; // 104
    protected byte[] firstname_roman; // 106
    /**
     * Holds an encrypted Boolean rather than a string; it is written by encryptBoolean and read by
     * decryptBoolean under tag "2002", using only the main key and a null second key.
     */
    protected byte[] gender; // 2002
    protected byte[] home_page; // 117
    protected byte[] lastname; // 102
    protected byte[] lastname2; // 103
    protected byte[] lastname_alphabet; // 105
    protected byte[] lastname_roman; // 107
    protected byte[] middlename; // 101
    protected byte[] phone_extension; // 120
    protected byte[] phone_fax; // 115
    protected byte[] phone_home; // 113
    protected byte[] phone_mobile; // 114
    protected byte[] phone_pager; // 116
    protected byte[] phone_work; // 112
    protected byte[] salutation; // 118
    /**
     * Unlike the other encrypted fields, ssn has no encrypt or decrypt wrapper here; build() is
     * the only shown writer, calling encryptSecureString with tag "119" and both keys directly.
     */
    protected byte[] ssn; // 119
    /**
     * Another encrypted Boolean, tag "2001", written and read with the main key only.
     */
    protected byte[] secure; // 2001

    /**
     * Sets the object type only; build() calls init() itself on objects made this way, so code
     * constructing one directly may need to do the same before use.
     */
    public Identity() {
        mType = VaultObjectType.IDENTITY;
    }

    /**
     * Passes the given guid to the superclass first, so mType must be assigned afterwards; build()
     * takes this path whenever the builder's guid is non-empty.
     */
    public Identity(final String guid) {
        super(guid);
        mType = VaultObjectType.IDENTITY;
    }

    public SecureString decryptCardName(final SecureBinary key) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, null, getCardName(), "2000");
    }

    /**
     * Reads dob_day through getDOBDay and decrypts it with both keys under tag "108". Bytes
     * written by encryptDOBDay(k, o, day) come back only from decryptDOBDay(k, o); a different key
     * or tag goes into decryptString and does not return the original day.
     */
    public SecureString decryptDOBDay(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getDOBDay(), "108");
    }

    /**
     * Inverse of encryptDOBMonth: same two keys, tag "109", applied to the bytes returned by
     * getDOBMonth.
     */
    public SecureString decryptDOBMonth(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getDOBMonth(), "109");
    }

    /**
     * Inverse of encryptDOBYear, using tag "110" and both keys on the stored dob_year bytes.
     */
    public SecureString decryptDOBYear(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getDOBYear(), "110");
    }

    /**
     * Decrypts the email bytes with tag "111"; reEncryptedCopy calls this to carry the email into
     * the new entity.
     */
    public SecureString decryptEmail(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getEmail(), "111");
    }

    /**
     * Both keys plus tag "100" undo what encryptFirstname stored; reEncryptedCopy uses this to
     * copy the first name.
     */
    public SecureString decryptFirstName(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getFirstName(), "100");
    }

    /**
     * Tag "104" pairs this with encryptFirstnameAlphabet; the value is not part of what
     * reEncryptedCopy passes to its builder.
     */
    public SecureString decryptFirstNameAlphabet(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getFirstNameAlphabet(), "104");
    }

    /**
     * Inverse of encryptFirstnameRoman under tag "106", applied to the firstname_roman bytes.
     */
    public SecureString decryptFirstNameRoman(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getFirstNameRoman(), "106");
    }

    /**
     * Returns a Boolean through decryptBoolean instead of a SecureString, with the main key and a
     * null second key, matching how encryptGender writes tag "2002".
     */
    public Boolean decryptGender(final SecureBinary key) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptBoolean(key, null, getGender(), "2002");
    }

    /**
     * Inverse of encryptHomePage under tag "117", applied to the home_page bytes.
     */
    public SecureString decryptHomePage(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getHomePage(), "117");
    }

    /**
     * Decrypts the lastname bytes under tag "102"; reEncryptedCopy relies on it to copy the last
     * name.
     */
    public SecureString decryptLastName(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getLastName(), "102");
    }

    /**
     * Pairs with encryptLastname2 through tag "103" on the lastname2 bytes.
     */
    public SecureString decryptLastName2(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getLastName2(), "103");
    }

    /**
     * Tag "105" ties this to encryptLastnameAlphabet; both keys are required.
     */
    public SecureString decryptLastNameAlphabet(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getLastNameAlphabet(), "105");
    }

    /**
     * Inverse of encryptLastnameRoman under tag "107".
     */
    public SecureString decryptLastNameRoman(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getLastNameRoman(), "107");
    }

    /**
     * Decrypts middlename under tag "101"; reEncryptedCopy uses it to copy the middle name.
     */
    public SecureString decryptMiddleName(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getMiddleName(), "101");
    }

    /**
     * Inverse of encryptPhoneExtension under tag "120".
     */
    public SecureString decryptPhoneExtension(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getPhoneExtension(), "120");
    }

    /**
     * Inverse of encryptPhoneFax under tag "115".
     */
    public SecureString decryptPhoneFax(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getPhoneFax(), "115");
    }

    /**
     * Decrypts phone_home under tag "113"; used by reEncryptedCopy for the home phone.
     */
    public SecureString decryptPhoneHome(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getPhoneHome(), "113");
    }

    /**
     * Decrypts phone_mobile under tag "114"; used by reEncryptedCopy for the mobile phone.
     */
    public SecureString decryptPhoneMobile(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getPhoneMobile(), "114");
    }

    /**
     * Inverse of encryptPhonePager under tag "116".
     */
    public SecureString decryptPhonePager(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getPhonePager(), "116");
    }

    /**
     * Decrypts phone_work under tag "112"; used by reEncryptedCopy for the work phone.
     */
    public SecureString decryptPhoneWork(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getPhoneWork(), "112");
    }

    /**
     * Reads the salutation field under tag "118". Both builder setTitle and setSalutation end up
     * in this one field, so this returns whichever value build() wrote last.
     */
    public SecureString decryptSalutation(final SecureBinary key, final SecureBinary obfuscate)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptString(key, obfuscate, getSalutation(), "118");
    }

    /**
     * Boolean counterpart for the secure field: decryptBoolean with the main key, a null second
     * key and tag "2001", mirroring encryptSecure.
     */
    public Boolean decryptSecure(final SecureBinary key) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {
        return decryptBoolean(key, null, getSecure(), "2001");
    }

    /**
     * Encrypts with the main key only and replaces whatever cardname held through setCardName;
     * decryptCardName must later be given the same key.
     */
    public void encryptCardname(final SecureBinary key, final SecureString cardname)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {

        setCardName(encryptSecureString(key, null, cardname, "2000"));
    }

    /**
     * Encrypts the day with both keys under tag "108" and overwrites dob_day. Passing the same
     * keys to decryptDOBDay returns the day.
     */
    public void encryptDOBDay(final SecureBinary key, final SecureBinary obfuscate, final SecureString day)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setDOBDay(encryptSecureString(key, obfuscate, day, "108"));
    }

    /**
     * Same pattern as the day field, with tag "109" written into dob_month.
     */
    public void encryptDOBMonth(final SecureBinary key, final SecureBinary obfuscate, final SecureString month)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setDOBMonth(encryptSecureString(key, obfuscate, month, "109"));
    }

    /**
     * Same pattern, with tag "110" written into dob_year.
     */
    public void encryptDOBYear(final SecureBinary key, final SecureBinary obfuscate, final SecureString year)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setDOBYear(encryptSecureString(key, obfuscate, year, "110"));
    }

    /**
     * Encrypts the email with both keys under tag "111" and stores it through setEmail, replacing
     * any earlier value.
     */
    public void encryptEmail(final SecureBinary key, final SecureBinary obfuscate, final SecureString email)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setEmail(encryptSecureString(key, obfuscate, email, "111"));
    }

    /**
     * Writes the first name as ciphertext under tag "100"; build() calls this when its firstName
     * is non-null.
     */
    public void encryptFirstname(final SecureBinary key, final SecureBinary obfuscate, final SecureString firstname)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setFirstName(encryptSecureString(key, obfuscate, firstname, "100"));
    }

    /**
     * Writes firstname_alphabet under tag "104" with both keys.
     */
    public void encryptFirstnameAlphabet(final SecureBinary key, final SecureBinary obfuscate,
            final SecureString alphabet) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setFirstNameAlphabet(encryptSecureString(key, obfuscate, alphabet, "104"));
    }

    /**
     * Writes firstname_roman under tag "106" with both keys.
     */
    public void encryptFirstnameRoman(final SecureBinary key, final SecureBinary obfuscate, final SecureString roman)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setFirstNameRoman(encryptSecureString(key, obfuscate, roman, "106"));
    }

    /**
     * Turns the Boolean into ciphertext with encryptBoolean, the main key and a null second key,
     * tag "2002"; build() passes its own key here, never the second key.
     */
    public void encryptGender(final SecureBinary key, final Boolean gender) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {
        setGender(encryptBoolean(key, null, gender, "2002"));
    }

    /**
     * Writes home_page under tag "117" with both keys.
     */
    public void encryptHomePage(final SecureBinary key, final SecureBinary obfuscate, final SecureString homepage)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setHomePage(encryptSecureString(key, obfuscate, homepage, "117"));
    }

    /**
     * Writes lastname under tag "102" with both keys.
     */
    public void encryptLastname(final SecureBinary key, final SecureBinary obfuscate, final SecureString lastname)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setLastName(encryptSecureString(key, obfuscate, lastname, "102"));
    }

    /**
     * Writes lastname2 under tag "103" with both keys.
     */
    public void encryptLastname2(final SecureBinary key, final SecureBinary obfuscate, final SecureString secondlast)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setLastName2(encryptSecureString(key, obfuscate, secondlast, "103"));
    }

    /**
     * Writes lastname_alphabet under tag "105" with both keys.
     */
    public void encryptLastnameAlphabet(final SecureBinary key, final SecureBinary obfuscate,
            final SecureString alphabet) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setLastNameAlphabet(encryptSecureString(key, obfuscate, alphabet, "105"));
    }

    /**
     * Writes lastname_roman under tag "107" with both keys.
     */
    public void encryptLastnameRoman(final SecureBinary key, final SecureBinary obfuscate, final SecureString roman)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setLastNameRoman(encryptSecureString(key, obfuscate, roman, "107"));
    }

    /**
     * Writes middlename under tag "101" with both keys.
     */
    public void encryptMiddlename(final SecureBinary key, final SecureBinary obfuscate, final SecureString middlename)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setMiddleName(encryptSecureString(key, obfuscate, middlename, "101"));
    }

    /**
     * Writes phone_extension under tag "120" with both keys.
     */
    public void encryptPhoneExtension(final SecureBinary key, final SecureBinary obfuscate,
            final SecureString extension) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setPhoneExtension(encryptSecureString(key, obfuscate, extension, "120"));
    }

    /**
     * Writes phone_fax under tag "115" with both keys.
     */
    public void encryptPhoneFax(final SecureBinary key, final SecureBinary obfuscate, final SecureString fax)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setPhoneFax(encryptSecureString(key, obfuscate, fax, "115"));
    }

    /**
     * Writes phone_home under tag "113" with both keys.
     */
    public void encryptPhoneHome(final SecureBinary key, final SecureBinary obfuscate, final SecureString phone)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setPhoneHome(encryptSecureString(key, obfuscate, phone, "113"));
    }

    /**
     * Writes phone_mobile under tag "114" with both keys.
     */
    public void encryptPhoneMobile(final SecureBinary key, final SecureBinary obfuscate, final SecureString phone)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setPhoneMobile(encryptSecureString(key, obfuscate, phone, "114"));
    }

    /**
     * Writes phone_pager under tag "116" with both keys.
     */
    public void encryptPhonePager(final SecureBinary key, final SecureBinary obfuscate, final SecureString pager)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setPhonePager(encryptSecureString(key, obfuscate, pager, "116"));
    }

    /**
     * Writes phone_work under tag "112" with both keys.
     */
    public void encryptPhoneWork(final SecureBinary key, final SecureBinary obfuscate, final SecureString phone)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setPhoneWork(encryptSecureString(key, obfuscate, phone, "112"));
    }

    /**
     * Writes the salutation field under tag "118"; build() calls it for both its title and its
     * salutation values, in that order.
     */
    public void encryptSalutation(final SecureBinary key, final SecureBinary obfuscate, final SecureString salutation)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        setSalutation(encryptSecureString(key, obfuscate, salutation, "118"));
    }

    /**
     * Encrypts the secure flag with encryptBoolean, the main key and a null second key, tag
     * "2001", matching decryptSecure.
     */
    public void encryptSecure(final SecureBinary key, final Boolean secure) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {
        setSecure(encryptBoolean(key, null, secure, "2001"));
    }

    /**
     * Gets the address field of this object.
     * Note: This field is NOT encrypted.
     */
    @Column(name = "4001")
    public String getAddress() {
        return address;
    }

    /**
     * Gets the name of this identity.
     * This is stored as an encrypted string.
     */
    @Column(name = "2000")
    public byte[] getCardName() {
        // Returns the stored array itself, not a copy, so changing its bytes changes this entity's
        // ciphertext.
        return cardname;
    }

    /**
     * Gets the country/region. This field is NOT encrypted.
     */
    @Column(name = "4002")
    public String getCountryRegion() {
        return country_region;
    }

    /**
     * Gets the credit card field of this identity.
     * Note: this field is NOT encrypted.
     */
    @Column(name = "4000")
    public String getCreditCard() {
        return creditcard;
    }

    /**
     * Gets the date of birth day field.
     */
    @Column(name = "108")
    public byte[] getDOBDay() {
        return dob_day;
    }

    /**
     * Gets the date of birth month field.
     */
    @Column(name = "109")
    public byte[] getDOBMonth() {
        return dob_month;
    }

    /**
     * Gets the date of birth year field.
     */
    @Column(name = "110")
    public byte[] getDOBYear() {
        return dob_year;
    }

    /**
     * Gets the email field.
     */
    @Column(name = "111")
    public byte[] getEmail() {
        return email;
    }

    /**
     * Gets the first name field.
     */
    @Column(name = "100")
    public byte[] getFirstName() {
        return firstname;
    }

    /**
     * Gets the first name phonetic field.
     */
    @Column(name = "104")
    public byte[] getFirstNameAlphabet() {
        return firstname_alphabet;
    }

    /**
     * Gets the first name roman field.
     */
    @Column(name = "106")
    public byte[] getFirstNameRoman() {
        return firstname_roman;
    }

    /**
     * Gets the gender field.
     */
    @Column(name = "2002")
    public byte[] getGender() {
        return gender;
    }

    /**
     * Gets the home page field.
     */
    @Column(name = "117")
    public byte[] getHomePage() {
        return home_page;
    }

    /**
     * Gets the last name field.
     */
    @Column(name = "102")
    public byte[] getLastName() {
        return lastname;
    }

    /**
     * Gets the second last name field.
     */
    @Column(name = "103")
    public byte[] getLastName2() {
        return lastname2;
    }

    /**
     * Gets the last name phonetic field.
     */
    @Column(name = "105")
    public byte[] getLastNameAlphabet() {
        return lastname_alphabet;
    }

    /**
     * Gets the last name roman field.
     */
    @Column(name = "107")
    public byte[] getLastNameRoman() {
        return lastname_roman;
    }

    /**
     * Gets the middle name field.
     */
    @Column(name = "101")
    public byte[] getMiddleName() {
        return middlename;
    }

    /**
     * Gets the phone extension field.
     */
    @Column(name = "120")
    public byte[] getPhoneExtension() {
        return phone_extension;
    }

    /**
     * Gets the fax field.
     */
    @Column(name = "115")
    public byte[] getPhoneFax() {
        return phone_fax;
    }

    /**
     * Gets the home phone field.
     */
    @Column(name = "113")
    public byte[] getPhoneHome() {
        return phone_home;
    }

    /**
     * Gets the mobile phone field.
     */
    @Column(name = "114")
    public byte[] getPhoneMobile() {
        return phone_mobile;
    }

    /**
     * Gets the phone pager field.
     */
    @Column(name = "116")
    public byte[] getPhonePager() {
        return phone_pager;
    }

    /**
     * Gets the work phone field.
     */
    @Column(name = "112")
    public byte[] getPhoneWork() {
        return phone_work;
    }

    /**
     * Gets the SSN field.
     */
    @Column(name = "119")
    public byte[] getSSN() {
        // No decrypt method reads this field; its bytes come from build() under tag "119".
        return ssn;
    }

    /**
     * Gets the salutation field.
     */
    @Column(name = "118")
    public byte[] getSalutation() {
        return salutation;
    }

    /**
     * Gets the secure field.
     */
    @Column(name = "2001")
    public byte[] getSecure() {
        return secure;
    }

    /**
     * Stores the text as is; build() passes the address GUID's toString() here, and
     * reEncryptedCopy wraps it back in a SecureString.
     */
    public void setAddress(final String address) {
        this.address = address;
    }

    /**
     * Stores the reference without copying. decryptCardName treats these bytes as ciphertext
     * written with the main key alone and tag "2000", so anything else put here will not decrypt
     * to a card name.
     */
    public void setCardName(final byte[] cardname) {
        this.cardname = cardname;
    }

    /**
     * Plain string, not encrypted; build() fills it from the builder's countryRegion.toString().
     */
    public void setCountryRegion(final String country) {
        country_region = country;
    }

    /**
     * Plain string like address; no builder setter or encrypt method writes it.
     */
    public void setCreditCard(final String creditcard) {
        this.creditcard = creditcard;
    }

    /**
     * Expects ciphertext from encryptDOBDay; the array reference is kept, not copied.
     */
    public void setDOBDay(final byte[] day) {
        dob_day = day;
    }

    /**
     * Expects ciphertext from encryptDOBMonth.
     */
    public void setDOBMonth(final byte[] month) {
        dob_month = month;
    }

    /**
     * Expects ciphertext from encryptDOBYear.
     */
    public void setDOBYear(final byte[] year) {
        dob_year = year;
    }

    /**
     * Expects ciphertext from encryptEmail.
     */
    public void setEmail(final byte[] email) {
        this.email = email;
    }

    /**
     * Expects ciphertext from encryptFirstname.
     */
    public void setFirstName(final byte[] firstname) {
        this.firstname = firstname;
    }

    /**
     * Expects ciphertext from encryptFirstnameAlphabet.
     */
    public void setFirstNameAlphabet(final byte[] alphabet) {
        firstname_alphabet = alphabet;
    }

    /**
     * Expects ciphertext from encryptFirstnameRoman.
     */
    public void setFirstNameRoman(final byte[] roman) {
        firstname_roman = roman;
    }

    /**
     * Expects the encrypted Boolean bytes from encryptGender, not a string.
     */
    public void setGender(final byte[] gender) {
        this.gender = gender;
    }

    /**
     * Expects ciphertext from encryptHomePage.
     */
    public void setHomePage(final byte[] homepage) {
        home_page = homepage;
    }

    /**
     * Expects ciphertext from encryptLastname.
     */
    public void setLastName(final byte[] lastname) {
        this.lastname = lastname;
    }

    /**
     * Expects ciphertext from encryptLastname2.
     */
    public void setLastName2(final byte[] lastname2) {
        this.lastname2 = lastname2;
    }

    /**
     * Expects ciphertext from encryptLastnameAlphabet.
     */
    public void setLastNameAlphabet(final byte[] alphabet) {
        lastname_alphabet = alphabet;
    }

    /**
     * Expects ciphertext from encryptLastnameRoman.
     */
    public void setLastNameRoman(final byte[] roman) {
        lastname_roman = roman;
    }

    /**
     * Expects ciphertext from encryptMiddlename.
     */
    public void setMiddleName(final byte[] middlename) {
        this.middlename = middlename;
    }

    /**
     * Expects ciphertext from encryptPhoneExtension.
     */
    public void setPhoneExtension(final byte[] phone_extension) {
        this.phone_extension = phone_extension;
    }

    /**
     * Expects ciphertext from encryptPhoneFax.
     */
    public void setPhoneFax(final byte[] phone_fax) {
        this.phone_fax = phone_fax;
    }

    /**
     * Expects ciphertext from encryptPhoneHome.
     */
    public void setPhoneHome(final byte[] phone_home) {
        this.phone_home = phone_home;
    }

    /**
     * Expects ciphertext from encryptPhoneMobile.
     */
    public void setPhoneMobile(final byte[] phone_mobile) {
        this.phone_mobile = phone_mobile;
    }

    /**
     * Expects ciphertext from encryptPhonePager.
     */
    public void setPhonePager(final byte[] phone_pager) {
        this.phone_pager = phone_pager;
    }

    /**
     * Expects ciphertext from encryptPhoneWork.
     */
    public void setPhoneWork(final byte[] phone_work) {
        this.phone_work = phone_work;
    }

    /**
     * Only build() writes this, with the output of encryptSecureString under tag "119".
     */
    public void setSSN(final byte[] ssn) {
        this.ssn = ssn;
    }

    /**
     * Written by encryptSalutation for both the title and salutation builder values.
     */
    public void setSalutation(final byte[] salutation) {
        this.salutation = salutation;
    }

    /**
     * Expects the encrypted Boolean bytes from encryptSecure.
     */
    public void setSecure(final byte[] secure) {
        this.secure = secure;
    }

    @Override
    public Identity reEncryptedCopy(final SecureBinary encryptionKey, final SecureBinary obfuscationKey)
            throws InvalidVaultPasswordException, VaultException {
        // The builder is given the same two keys that the decrypt calls below use, so each copied
        // field is decrypted and then encrypted again under that pair into a brand-new entity.
        final IdentityBuilder builder = new IdentityBuilder(encryptionKey, obfuscationKey);

        // The builder's guid is never set here, so build() takes its empty-guid branch and the
        // copy gets a new Identity with init() rather than this object's guid. Only the fields
        // chained below reach the copy; the rest stay null there. Card name, gender and secure are
        // decrypted with the second key alone.
        try {
            return builder.setCardNickName(decryptCardName(obfuscationKey))
                    .setCountryRegion(new SecureString(getCountryRegion()))
                    .setTitle(decryptSalutation(encryptionKey, obfuscationKey))
                    .setFirstName(decryptFirstName(encryptionKey, obfuscationKey))
                    .setMiddleName(decryptMiddleName(encryptionKey, obfuscationKey))
                    .setLastName(decryptLastName(encryptionKey, obfuscationKey))
                    .setDobDay(decryptDOBDay(encryptionKey, obfuscationKey))
                    .setDobMonth(decryptDOBMonth(encryptionKey, obfuscationKey))
                    .setDobYear(decryptDOBYear(encryptionKey, obfuscationKey))
                    .setGender(decryptGender(obfuscationKey))
                    .setSecure(decryptSecure(obfuscationKey))
                    .setEmail(decryptEmail(encryptionKey, obfuscationKey))
                    .setWorkPhone(decryptPhoneWork(encryptionKey, obfuscationKey))
                    .setHomePhone(decryptPhoneHome(encryptionKey, obfuscationKey))
                    .setMobilePhone(decryptPhoneMobile(encryptionKey, obfuscationKey))
                    .setFavorite(getFavorite())
                    .setAddressGUID(new SecureString(getAddress())).build();
        } catch (final Exception e) {
            // Every Exception from decryption, SecureString construction or build() ends here,
            // including the InvalidKeyException that build() throws when a key is null, so callers
            // receive null instead of an exception.
            return null;
        }

    }

    /**
     * Helper class for building a new or existing Identity entity.
     */
    public static class IdentityBuilder {
        /**
         * After build() this holds the entity it just made; each later build() replaces it with a
         * new object.
         */
        public Identity identity = null;

        /**
         * The empty string means "no guid": build() then makes an Identity with no guid and calls
         * init(). setGuid(null) would make build() throw NullPointerException at guid.equals.
         */
        public String guid = "";
        /**
         * Both keys must be non-null by the time build() runs, or it throws InvalidKeyException.
         */
        public SecureBinary encryptionKey = null;
        public SecureBinary obfuscationKey = null;
        /**
         * A null in any value field means "leave unset": build() skips that field, so the entity's
         * matching byte array stays null.
         */
        public SecureString cardNickName = null;
        public SecureString countryRegion = null;
        public SecureString title = null;
        public SecureString firstName = null;
        public SecureString middleName = null;
        public SecureString lastName = null;
        public SecureString dobDay = null;
        public SecureString dobMonth = null;
        public SecureString dobYear = null;
        public Boolean gender = null;
        public Boolean secure = null;
        public SecureString email = null;
        public SecureString workPhone = null;
        public SecureString homePhone = null;
        public SecureString mobilePhone = null;
        public SecureString addressGuid = null;
        public Boolean favorite = null;
        public SecureString lastName2 = null;
        public SecureString firstNameAlphabet = null;
        public SecureString lastNameAlphabet = null;
        public SecureString firstNameRoman = null;
        public SecureString lastNameRoman = null;
        public SecureString phoneFax = null;
        public SecureString phonePager = null;
        public SecureString homePage = null;
        public SecureString salutation = null;
        public SecureString ssn = null;
        public SecureString phoneExtension = null;

        /**
         * Leaves both keys null; they must be assigned directly on the public fields before
         * build(), since no setter exists for them.
         */
        public IdentityBuilder() {
        }

        /**
         * Keys used for every encrypt call in build(); reEncryptedCopy uses this form.
         */
        public IdentityBuilder(final SecureBinary aKey, final SecureBinary anObfuscationKey) {
            encryptionKey = aKey;
            obfuscationKey = anObfuscationKey;
        }

        /**
         * Later stored as plain text in the address field, not encrypted.
         */
        public IdentityBuilder setAddressGUID(final SecureString value) {
            addressGuid = value;
            return this;
        }

        /**
         * Encrypted in build() with the main key alone.
         */
        public IdentityBuilder setCardNickName(final SecureString value) {
            cardNickName = value;
            return this;
        }

        /**
         * Stored unencrypted through toString() in build().
         */
        public IdentityBuilder setCountryRegion(final SecureString value) {
            countryRegion = value;
            return this;
        }

        public IdentityBuilder setDobDay(final SecureString value) {
            dobDay = value;
            return this;
        }

        public IdentityBuilder setDobMonth(final SecureString value) {
            dobMonth = value;
            return this;
        }

        public IdentityBuilder setDobYear(final SecureString value) {
            dobYear = value;
            return this;
        }

        public IdentityBuilder setEmail(final SecureString value) {
            email = value;
            return this;
        }

        /**
         * The value passes through IdsafeUtils.booleanOrFalse before being kept, and build() then
         * applies it through the inherited setFavorite.
         */
        public IdentityBuilder setFavorite(final Boolean value) {
            favorite = IdsafeUtils.booleanOrFalse(value);
            return this;
        }

        public IdentityBuilder setFirstName(final SecureString value) {
            firstName = value;
            return this;
        }

        public IdentityBuilder setFirstnameAlphabet(final SecureString value) {
            firstNameAlphabet = value;
            return this;
        }

        public IdentityBuilder setFirstnameRoman(final SecureString value) {
            firstNameRoman = value;
            return this;
        }

        /**
         * Kept as is; build() encrypts a non-null value with the main key only.
         */
        public IdentityBuilder setGender(final Boolean value) {
            gender = value;
            return this;
        }

        /**
         * Any non-empty value makes build() construct the entity with this guid and skip init().
         */
        public IdentityBuilder setGuid(final String value) {
            guid = value;
            return this;
        }

        public IdentityBuilder setHomePage(final SecureString value) {
            homePage = value;
            return this;
        }

        public IdentityBuilder setHomePhone(final SecureString value) {
            homePhone = value;
            return this;
        }

        public IdentityBuilder setLastName(final SecureString value) {
            lastName = value;
            return this;
        }

        public IdentityBuilder setLastname2(final SecureString value) {
            lastName2 = value;
            return this;
        }

        public IdentityBuilder setLastnameAlphabet(final SecureString value) {
            lastNameAlphabet = value;
            return this;
        }

        public IdentityBuilder setLastnameRoman(final SecureString value) {
            lastNameRoman = value;
            return this;
        }

        public IdentityBuilder setMiddleName(final SecureString value) {
            middleName = value;
            return this;
        }

        public IdentityBuilder setMobilePhone(final SecureString value) {
            mobilePhone = value;
            return this;
        }

        public IdentityBuilder setPhoneExtension(final SecureString value) {
            phoneExtension = value;
            return this;
        }

        public IdentityBuilder setPhoneFax(final SecureString value) {
            phoneFax = value;
            return this;
        }

        public IdentityBuilder setPhonePager(final SecureString value) {
            phonePager = value;
            return this;
        }

        /**
         * Writes the same entity field as setTitle; when both are set, this value wins because
         * build() encrypts it after the title.
         */
        public IdentityBuilder setSalutation(final SecureString value) {
            salutation = value;
            return this;
        }

        /**
         * Normalised through IdsafeUtils.booleanOrFalse, like favorite, before build() encrypts it
         * with the main key only.
         */
        public IdentityBuilder setSecure(final Boolean value) {
            secure = IdsafeUtils.booleanOrFalse(value);
            return this;
        }

        /**
         * The only shown route to an encrypted SSN: build() encrypts it with tag "119".
         */
        public IdentityBuilder setSsn(final SecureString value) {
            ssn = value;
            return this;
        }

        /**
         * Ends up in the entity's salutation field through encryptSalutation; reEncryptedCopy
         * feeds the decrypted salutation in here.
         */
        public IdentityBuilder setTitle(final SecureString value) {
            title = value;
            return this;
        }

        public IdentityBuilder setWorkPhone(final SecureString value) {
            workPhone = value;
            return this;
        }


        /**
         * Constructs the Identity object.
         */
        public Identity build() throws IllegalBlockSizeException, NoSuchProviderException, InvalidKeyException,
                NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException,
                InvalidAlgorithmParameterException, UnsupportedEncodingException {

            // An empty guid yields a new object plus init(); any other value is passed to the guid
            // constructor.
            if (guid.equals("")) {
                identity = new Identity();
                identity.init();
            } else {
                identity = new Identity(guid);
            }

            // The identity field already points at the new entity at this point, so if the key
            // check below throws, that field keeps a partly built object.
            final SecureBinary key = encryptionKey;

            // Key and obfuscation Key required for all fields
            if ((key == null) || (obfuscationKey == null)) {
                // Both keys are checked even though card name, gender and secure are encrypted
                // with the main key alone.
                throw new InvalidKeyException("Encryption key and obfuscation key is empty!");
            }
            // set cardname
            if (cardNickName != null) {
                // The card name is the only string field encrypted here with the main key alone.
                identity.encryptCardname(key, cardNickName);
            }
            // set countryRegion
            if (countryRegion != null) {
                // Country/region leaves the builder as a plain string; no encryption is applied.
                identity.setCountryRegion(countryRegion.toString());
            }
            // set title
            if (title != null) {
                // The title is written into the salutation field; a non-null salutation later in
                // this method overwrites it.
                identity.encryptSalutation(encryptionKey, obfuscationKey, title);
            }
            // set firstName
            if (firstName != null) {
                identity.encryptFirstname(encryptionKey, obfuscationKey, firstName);
            }
            // set middleName
            if (middleName != null) {
                identity.encryptMiddlename(encryptionKey, obfuscationKey, middleName);
            }
            // set lastName
            if (lastName != null) {
                identity.encryptLastname(encryptionKey, obfuscationKey, lastName);
            }
            // set dobDay
            if (dobDay != null) {
                identity.encryptDOBDay(encryptionKey, obfuscationKey, dobDay);
            }
            // set dobMonth
            if (dobMonth != null) {
                identity.encryptDOBMonth(encryptionKey, obfuscationKey, dobMonth);
            }
            // set dobYear
            if (dobYear != null) {
                identity.encryptDOBYear(encryptionKey, obfuscationKey, dobYear);
            }
            // set gender
            if (gender != null) {
                // Gender is encrypted as a Boolean with the main key only.
                identity.encryptGender(encryptionKey, gender);
            }
            // set secure
            if (secure != null) {
                // The secure flag follows the same single-key Boolean path as gender.
                identity.encryptSecure(encryptionKey, secure);
            }
            // set email
            if (email != null) {
                identity.encryptEmail(encryptionKey, obfuscationKey, email);
            }
            // set workPhone
            if (workPhone != null) {
                identity.encryptPhoneWork(encryptionKey, obfuscationKey, workPhone);
            }
            // set homePhone
            if (homePhone != null) {
                identity.encryptPhoneHome(encryptionKey, obfuscationKey, homePhone);
            }
            // set mobilePhone
            if (mobilePhone != null) {
                identity.encryptPhoneMobile(encryptionKey, obfuscationKey, mobilePhone);
            }
            // set guid of address
            if (addressGuid != null) {
                // The address GUID is stored in plain text through toString(), matching the
                // unencrypted address column.
                identity.setAddress(addressGuid.toString());
            }
            // set favorite
            if (favorite != null) {
                // Favorite is handed to the inherited setter without encryption.
                identity.setFavorite(favorite);
            }
            // set lastName2
            if (lastName2 != null) {
                identity.encryptLastname2(encryptionKey, obfuscationKey, lastName2);
            }
            // set firstNameAlphabet
            if (firstNameAlphabet != null) {
                identity.encryptFirstnameAlphabet(encryptionKey, obfuscationKey, firstNameAlphabet);
            }
            // set lastNameAlphabet
            if (lastNameAlphabet != null) {
                identity.encryptLastnameAlphabet(encryptionKey, obfuscationKey, lastNameAlphabet);
            }
            // set firstNameRoman
            if (firstNameRoman != null) {
                identity.encryptFirstnameRoman(encryptionKey, obfuscationKey, firstNameRoman);
            }
            // set lastNameRoman
            if (lastNameRoman != null) {
                identity.encryptLastnameRoman(encryptionKey, obfuscationKey, lastNameRoman);
            }
            // set phoneFax
            if (phoneFax != null) {
                identity.encryptPhoneFax(encryptionKey, obfuscationKey, phoneFax);
            }
            // set phonePager
            if (phonePager != null) {
                identity.encryptPhonePager(encryptionKey, obfuscationKey, phonePager);
            }
            // set homePage
            if (homePage != null) {
                identity.encryptHomePage(encryptionKey, obfuscationKey, homePage);
            }
            // set salutation
            if (salutation != null) {
                // Runs after the title step, so when both title and salutation are set, the
                // salutation text is what the entity keeps.
                identity.encryptSalutation(encryptionKey, obfuscationKey, salutation);
            }
            // set phoneExtension
            if (phoneExtension != null) {
                identity.encryptPhoneExtension(encryptionKey, obfuscationKey, phoneExtension);
            }
            // set ssn
            if (ssn != null) {
                // The SSN has no encrypt wrapper on Identity, so the builder calls
                // encryptSecureString directly with tag "119" and stores the result through
                // setSSN.
                identity.setSSN(identity.encryptSecureString(encryptionKey, obfuscationKey, ssn, "119"));
            }

            // The same object stays in the builder's identity field until the next build() call
            // replaces it.
            return identity;
        }
    }
}
