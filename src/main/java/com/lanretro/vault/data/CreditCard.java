/*
 * Holds a card record whose sensitive properties are stored as encrypted byte arrays, plus a
 * builder that assembles one from plaintext secure values. The builder collects values through
 * chained setters. build then creates the card, or builds it around a given guid, and runs each
 * non-null value through the matching encrypt method. Each encrypt method calls the inherited
 * encryptString or encryptBoolean with a column tag and stores the resulting bytes. The decrypt
 * methods reverse this by reading the stored bytes and passing them, with the same tag, to
 * decryptString or decryptBoolean. Getters annotated with @Column expose the stored values for
 * persistence, and a few fields are kept unencrypted.
 */
package com.lanretro.vault.data;

import app.security.IdsafeUtils;

import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.idsc.data.type.SecureString;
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

@Entity
@Table(name = "/32/IDSC/4")
public class CreditCard extends Wallet implements Serializable {

    /**
     * Collects plaintext values and the two keys, then turns them into an encrypted card in build.
     */
    public static class CreditCardBuilder {

        /**
         * Plaintext inputs for the encrypted properties; a null value means build leaves that
         * property unset.
         */
        public SecureString bankNameValue;
        public SecureString cardCommentsValue;
        public SecureString cardNameValue;
        public SecureString cardNumberValue;
        public SecureString cardPinValue;
        public SecureString cardTypeValue;
        /**
         * Unlike the SecureString inputs, countryRegionValue and identityValue are plain strings
         * that build copies over without encryption.
         */
        public String countryRegionValue;
        /**
         * A long field starts at 0, and build treats 0 as "not given".
         */
        public long createdAtValue;
        public SecureString creditUserNameValue;
        public SecureString expirationMonthValue;
        public SecureString expirationYearValue;
        /**
         * Boxed so that null can mean untouched; build skips setFavorite while this is null.
         */
        public Boolean favoriteValue;
        /**
         * build requires both keys; if either is null, it throws instead of encrypting.
         */
        public SecureBinary encryptionKey;
        /**
         * Refers to the card produced by the most recent build call; each call replaces it with a
         * new CreditCard.
         */
        public CreditCard builtCard;
        /**
         * Empty by default, which build treats as a request for a new card.
         */
        public String guid;
        public String identityValue;
        public SecureString issueNumberValue;
        public long lastUsedAtValue;
        public SecureBinary obfuscationKey;
        /**
         * Holds the text form of the flag passed to setSecure, which encryptSecure parses back
         * into a Boolean.
         */
        public SecureString secureValue;
        public SecureString startDayValue;
        public SecureString startMonthValue;
        public SecureString startYearValue;
        public SecureString verificationCodeValue;

        public CreditCardBuilder() {
            super();
            this.builtCard = null;
            this.guid = "";
            this.encryptionKey = null;
            this.obfuscationKey = null;
            this.secureValue = null;
            this.favoriteValue = null;
        }

        /**
         * Supplies both keys up front; build still rejects the call if either argument was null.
         */
        public CreditCardBuilder(SecureBinary encryptionKey, SecureBinary obfuscationKey) {
            super();
            this.builtCard = null;
            this.guid = "";
            this.secureValue = null;
            this.favoriteValue = null;
            this.encryptionKey = encryptionKey;
            this.obfuscationKey = obfuscationKey;
        }

        /**
         * Encrypts every non-null plaintext field into the card and copies the plain fields over.
         * It throws InvalidKeyException when either key is missing. Any cipher exception from an
         * encrypt method propagates and leaves the card partly filled.
         */
        public CreditCard build()
            throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
            // An empty guid, the builder's default, produces a fresh card that init prepares; any
            // other guid goes to the CreditCard(String) constructor.
            if(this.guid.equals("")) {
                this.builtCard = new CreditCard();
                this.builtCard.init();
            }
            else {
                this.builtCard = new CreditCard(this.guid);
            }

            // Both keys must be present before anything is encrypted. The card has already been
            // created and stored in builtCard at this point, so a rejected build still leaves it
            // there.
            if(this.encryptionKey != null && this.obfuscationKey != null) {
                if(this.cardTypeValue != null) {
                    this.builtCard.encryptCardtype(this.encryptionKey, this.obfuscationKey, this.cardTypeValue);
                }

                if(this.cardNumberValue != null) {
                    this.builtCard.encryptCardnumber(this.encryptionKey, this.obfuscationKey, this.cardNumberValue);
                }

                if(this.creditUserNameValue != null) {
                    this.builtCard.encryptCreditUserName(this.encryptionKey, this.obfuscationKey, this.creditUserNameValue);
                }

                if(this.verificationCodeValue != null) {
                    this.builtCard.encryptVerificationcode(this.encryptionKey, this.obfuscationKey, this.verificationCodeValue);
                }

                if(this.expirationMonthValue != null) {
                    this.builtCard.encryptExpirationMonth(this.encryptionKey, this.obfuscationKey, this.expirationMonthValue);
                }

                if(this.expirationYearValue != null) {
                    this.builtCard.encryptExpirationYear(this.encryptionKey, this.obfuscationKey, this.expirationYearValue);
                }

                if(this.cardCommentsValue != null) {
                    this.builtCard.encryptCardComments(this.encryptionKey, this.obfuscationKey, this.cardCommentsValue);
                }

                // On a successful build, identity is always assigned: the caller's value when one
                // was given, otherwise the same braced constant held by EMPTY_IDENTITY_REFERENCE.
                if(this.identityValue != null) {
                    this.builtCard.setIdentity(this.identityValue);
                }
                else {
                    this.builtCard.setIdentity("{50E83C6C-E4AB-4A60-8EAC-2BF0BDFCC765}");
                }

                if(this.favoriteValue != null) {
                    this.builtCard.setFavorite(this.favoriteValue);
                }

                if(this.startDayValue != null) {
                    this.builtCard.encryptStartDay(this.encryptionKey, this.obfuscationKey, this.startDayValue);
                }

                if(this.startMonthValue != null) {
                    this.builtCard.encryptStartMonth(this.encryptionKey, this.obfuscationKey, this.startMonthValue);
                }

                if(this.startYearValue != null) {
                    this.builtCard.encryptStartYear(this.encryptionKey, this.obfuscationKey, this.startYearValue);
                }

                if(this.issueNumberValue != null) {
                    this.builtCard.encryptIssueNumber(this.encryptionKey, this.obfuscationKey, this.issueNumberValue);
                }

                if(this.secureValue != null) {
                    this.builtCard.encryptSecure(this.encryptionKey, this.secureValue);
                }

                if(this.cardNameValue != null) {
                    this.builtCard.encryptCardname(this.encryptionKey, this.cardNameValue);
                }

                if(this.countryRegionValue != null) {
                    this.builtCard.setCountryRegion(this.countryRegionValue);
                }

                if(this.bankNameValue != null) {
                    this.builtCard.encryptBankName(this.encryptionKey, this.bankNameValue);
                }

                if(this.cardPinValue != null) {
                    this.builtCard.encryptCardPin(this.encryptionKey, this.obfuscationKey, this.cardPinValue);
                }

                // Zero marks an unset timestamp, so a real value of 0 cannot be applied through
                // the builder, and the card's own value is left untouched.
                if(0L != this.createdAtValue) {
                    this.builtCard.setCreatedAt(this.createdAtValue);
                }

                if(0L != this.lastUsedAtValue) {
                    this.builtCard.setLastUsedAt(this.lastUsedAtValue);
                }

                return this.builtCard;
            }

            throw new InvalidKeyException("Encrytpion key and obfuscation key is empty!");
        }

        /**
         * Each setter only records its argument and returns this for chaining. Nothing is
         * encrypted until build, and passing null clears a value so that build skips it.
         */
        public CreditCardBuilder setBankName(SecureString value) {
            this.bankNameValue = value;
            return this;
        }

        public CreditCardBuilder setCardComments(SecureString value) {
            this.cardCommentsValue = value;
            return this;
        }

        public CreditCardBuilder setCardName(SecureString value) {
            this.cardNameValue = value;
            return this;
        }

        public CreditCardBuilder setCardNumber(SecureString value) {
            this.cardNumberValue = value;
            return this;
        }

        public CreditCardBuilder setCardPin(SecureString value) {
            this.cardPinValue = value;
            return this;
        }

        public CreditCardBuilder setCardType(SecureString value) {
            this.cardTypeValue = value;
            return this;
        }

        public CreditCardBuilder setCountryRegion(String value) {
            this.countryRegionValue = value;
            return this;
        }

        /**
         * A value of 0 is indistinguishable from never calling this setter, because build tests
         * for non-zero.
         */
        public CreditCardBuilder setCreatedAt(long value) {
            this.createdAtValue = value;
            return this;
        }

        public CreditCardBuilder setCreditUserName(SecureString value) {
            this.creditUserNameValue = value;
            return this;
        }

        public CreditCardBuilder setExpirationMonth(SecureString value) {
            this.expirationMonthValue = value;
            return this;
        }

        public CreditCardBuilder setExpirationYear(SecureString value) {
            this.expirationYearValue = value;
            return this;
        }

        /**
         * Stores the result of IdsafeUtils.booleanOrFalse rather than the argument itself; build
         * applies favorite only when this field is non-null.
         */
        public CreditCardBuilder setFavorite(Boolean value) {
            this.favoriteValue = IdsafeUtils.booleanOrFalse(value);
            return this;
        }

        /**
         * build compares this value with equals, so it must not be null; an empty string selects
         * the new-card path.
         */
        public CreditCardBuilder setGuid(String value) {
            this.guid = value;
            return this;
        }

        public CreditCardBuilder setIdentity(String value) {
            this.identityValue = value;
            return this;
        }

        public CreditCardBuilder setIssueNumber(SecureString value) {
            this.issueNumberValue = value;
            return this;
        }

        public CreditCardBuilder setLastUsedAt(long value) {
            this.lastUsedAtValue = value;
            return this;
        }

        /**
         * Converts the flag to its text form, "true" or "false", inside a SecureString. If the
         * SecureString constructor throws UnsupportedEncodingException, the exception is swallowed
         * and secureValue keeps its previous content.
         */
        public CreditCardBuilder setSecure(Boolean value) {
            try {
                this.secureValue = new SecureString(value.toString());
            }
            catch(UnsupportedEncodingException ignored) {
            }

            return this;
        }

        public CreditCardBuilder setStartDay(SecureString value) {
            this.startDayValue = value;
            return this;
        }

        public CreditCardBuilder setStartMonth(SecureString value) {
            this.startMonthValue = value;
            return this;
        }

        public CreditCardBuilder setStartYear(SecureString value) {
            this.startYearValue = value;
            return this;
        }

        public CreditCardBuilder setVerificationCode(SecureString value) {
            this.verificationCodeValue = value;
            return this;
        }
    }

    /**
     * Same literal that build assigns as identity when none was supplied.
     */
    public static final String EMPTY_IDENTITY_REFERENCE = "{50E83C6C-E4AB-4A60-8EAC-2BF0BDFCC765}";
    private static final long serialVersionUID = -6917976350647695780L;
    /**
     * Ciphertext produced by encryptString or encryptBoolean. Each field is written by its encrypt
     * method or byte[] setter and read back by the matching decrypt method.
     */
    protected byte[] bankName;
    protected byte[] cardPin;
    protected byte[] card_comments;
    protected byte[] cardname;
    protected byte[] cardnumber;
    protected byte[] cardtype;
    /**
     * country_region and identity are stored as plain strings, and createdAt and lastUsedAt as
     * plain longs, with no encryption.
     */
    protected String country_region;
    protected long createdAt;
    protected byte[] credit_user_name;
    protected byte[] expiration_month;
    protected byte[] expiration_year;
    protected String identity;
    protected byte[] issue_number;
    protected long lastUsedAt;
    protected byte[] secure;
    protected byte[] start_day;
    protected byte[] start_month;
    protected byte[] start_year;
    protected byte[] verificationcode;

    /**
     * Used for new cards; the builder calls init on the instance right after this constructor.
     */
    public CreditCard() {
        super();
        this.mType = VaultObjectType.CREDIT_CARD;
    }

    public SecureString decryptBankName(SecureBinary encryptionKey)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        return this.decryptString(encryptionKey, null, this.getBankName(), "5029");
    }

    /**
     * Each two-key decrypt method has this shape: read the stored bytes through the getter and
     * pass them, with the field's tag, to decryptString. The key pair and tag must equal those
     * used by the corresponding encrypt method.
     */
    public SecureString decryptCardComments(SecureBinary encryptionKey, SecureBinary obfuscationKey)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        return this.decryptString(encryptionKey, obfuscationKey, this.getCardComments(), "110");
    }

    public SecureString decryptCardName(SecureBinary encryptionKey)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        return this.decryptString(encryptionKey, null, this.getCardName(), "2001");
    }

    public SecureString decryptCardNumber(SecureBinary encryptionKey, SecureBinary obfuscationKey)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        return this.decryptString(encryptionKey, obfuscationKey, this.getCardNumber(), "101");
    }

    public SecureString decryptCardPin(SecureBinary encryptionKey, SecureBinary obfuscationKey)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        return this.decryptString(encryptionKey, obfuscationKey, this.getCardPin(), "5030");
    }

    public SecureString decryptCardType(SecureBinary encryptionKey, SecureBinary obfuscationKey)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        return this.decryptString(encryptionKey, obfuscationKey, this.getCardType(), "100");
    }

    public SecureString decryptCreditUserName(SecureBinary encryptionKey, SecureBinary obfuscationKey)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        return this.decryptString(encryptionKey, obfuscationKey, this.getCreditUserName(), "102");
    }

    public SecureString decryptExpirationMonth(SecureBinary encryptionKey, SecureBinary obfuscationKey)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        return this.decryptString(encryptionKey, obfuscationKey, this.getExpirationMonth(), "104");
    }

    public SecureString decryptExpirationYear(SecureBinary encryptionKey, SecureBinary obfuscationKey)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        return this.decryptString(encryptionKey, obfuscationKey, this.getExpirationYear(), "105");
    }

    public SecureString decryptIssueNumber(SecureBinary encryptionKey, SecureBinary obfuscationKey)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        return this.decryptString(encryptionKey, obfuscationKey, this.getIssueNumber(), "109");
    }

    /**
     * Returns a Boolean through decryptBoolean rather than a SecureString, pairing with
     * encryptSecure, which stored the flag with encryptBoolean.
     */
    public Boolean decryptSecure(SecureBinary encryptionKey)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        return this.decryptBoolean(encryptionKey, null, this.getSecure(), "2000");
    }

    public SecureString decryptStartDay(SecureBinary encryptionKey, SecureBinary obfuscationKey)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        return this.decryptString(encryptionKey, obfuscationKey, this.getStartDay(), "106");
    }

    public SecureString decryptStartMonth(SecureBinary encryptionKey, SecureBinary obfuscationKey)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        return this.decryptString(encryptionKey, obfuscationKey, this.getStartMonth(), "107");
    }

    public SecureString decryptStartYear(SecureBinary encryptionKey, SecureBinary obfuscationKey)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        return this.decryptString(encryptionKey, obfuscationKey, this.getStartYear(), "108");
    }

    public SecureString decryptVerificationCode(SecureBinary encryptionKey, SecureBinary obfuscationKey)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        return this.decryptString(encryptionKey, obfuscationKey, this.getVerificationCode(), "103");
    }

    public void encryptBankName(SecureBinary encryptionKey, SecureString bankname)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        this.setBankName(this.encryptString(encryptionKey, null, bankname, "5029"));
    }

    /**
     * Every two-key encrypt method works this way: encryptString turns the plaintext into bytes
     * using both keys and the field tag, and the byte[] setter overwrites the previous value.
     */
    public void encryptCardComments(SecureBinary encryptionKey, SecureBinary obfuscationKey, SecureString cardcomments)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        this.setCardComments(this.encryptString(encryptionKey, obfuscationKey, cardcomments, "110"));
    }

    public void encryptCardPin(SecureBinary encryptionKey, SecureBinary obfuscationKey, SecureString cardPin)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        this.setCardPin(this.encryptString(encryptionKey, obfuscationKey, cardPin, "5030"));
    }

    public void encryptCardname(SecureBinary encryptionKey, SecureString cardName)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        this.setCardName(this.encryptString(encryptionKey, null, cardName, "2001"));
    }

    public void encryptCardnumber(SecureBinary encryptionKey, SecureBinary obfuscationKey, SecureString cardnumber)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        this.setCardNumber(this.encryptString(encryptionKey, obfuscationKey, cardnumber, "101"));
    }

    public void encryptCardtype(SecureBinary encryptionKey, SecureBinary obfuscationKey, SecureString cardtype)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        this.setCardType(this.encryptString(encryptionKey, obfuscationKey, cardtype, "100"));
    }

    public void encryptCreditUserName(SecureBinary encryptionKey, SecureBinary obfuscationKey, SecureString creditUserName)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        this.setCreditUserName(this.encryptString(encryptionKey, obfuscationKey, creditUserName, "102"));
    }

    public void encryptExpirationMonth(
        SecureBinary encryptionKey,
        SecureBinary obfuscationKey,
        SecureString expirationMonth)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        this.setExpirationMonth(this.encryptString(encryptionKey, obfuscationKey, expirationMonth, "104"));
    }

    public void encryptExpirationYear(
        SecureBinary encryptionKey,
        SecureBinary obfuscationKey,
        SecureString expirationYear)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        this.setExpirationYear(this.encryptString(encryptionKey, obfuscationKey, expirationYear, "105"));
    }

    public void encryptIssueNumber(SecureBinary encryptionKey, SecureBinary obfuscationKey, SecureString issueNumber)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        this.setIssueNumber(this.encryptString(encryptionKey, obfuscationKey, issueNumber, "109"));
    }

    /**
     * Parses whatever secure.toString() returns with Boolean.valueOf, which yields true only for
     * the text "true" in any letter case and false for anything else, then encrypts the resulting
     * flag with the encryption key alone.
     */
    public void encryptSecure(SecureBinary encryptionKey, SecureString secure)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        this.setSecure(this.encryptBoolean(encryptionKey, null, Boolean.valueOf(secure.toString()), "2000"));
    }

    public void encryptStartDay(SecureBinary encryptionKey, SecureBinary obfuscationKey, SecureString startDay)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        this.setStartDay(this.encryptString(encryptionKey, obfuscationKey, startDay, "106"));
    }

    public void encryptStartMonth(SecureBinary encryptionKey, SecureBinary obfuscationKey, SecureString startMonth)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        this.setStartMonth(this.encryptString(encryptionKey, obfuscationKey, startMonth, "107"));
    }

    public void encryptStartYear(SecureBinary encryptionKey, SecureBinary obfuscationKey, SecureString startYear)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        this.setStartYear(this.encryptString(encryptionKey, obfuscationKey, startYear, "108"));
    }

    public void encryptVerificationcode(
        SecureBinary encryptionKey,
        SecureBinary obfuscationKey,
        SecureString verificationcode)
        throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnsupportedEncodingException {
        this.setVerificationCode(this.encryptString(encryptionKey, obfuscationKey, verificationcode, "103"));
    }

    /**
     * Getters carry the column name under which each property is persisted. For encrypted
     * properties, it is the same tag passed to encryptString and decryptString, as with 5029 here.
     */
    @Column(name = "5029")
    public byte[] getBankName() {
        return this.bankName;
    }

    @Column(name = "110")
    public byte[] getCardComments() {
        return this.card_comments;
    }

    @Column(name = "2001")
    public byte[] getCardName() {
        return this.cardname;
    }

    @Column(name = "101")
    public byte[] getCardNumber() {
        return this.cardnumber;
    }

    @Column(name = "5030")
    public byte[] getCardPin() {
        return this.cardPin;
    }

    @Column(name = "100")
    public byte[] getCardType() {
        return this.cardtype;
    }

    /**
     * Plain string column, not encrypted; build sets it directly from countryRegionValue.
     */
    @Column(name = "4000")
    public String getCountryRegion() {
        return this.country_region;
    }

    /**
     * Stored as a plain long; build sets it only when the builder received a non-zero value.
     */
    @Column(name = "5005")
    public long getCreatedAt() {
        return this.createdAt;
    }

    @Column(name = "102")
    public byte[] getCreditUserName() {
        return this.credit_user_name;
    }

    @Column(name = "104")
    public byte[] getExpirationMonth() {
        return this.expiration_month;
    }

    @Column(name = "105")
    public byte[] getExpirationYear() {
        return this.expiration_year;
    }

    /**
     * Plain string column that a successful build always fills, falling back to
     * EMPTY_IDENTITY_REFERENCE.
     */
    @Column(name = "4001")
    public String getIdentity() {
        return this.identity;
    }

    @Column(name = "109")
    public byte[] getIssueNumber() {
        return this.issue_number;
    }

    @Column(name = "5006")
    public long getLastUsedAt() {
        return this.lastUsedAt;
    }

    /**
     * Holds the encrypted flag written by encryptSecure and read back by decryptSecure.
     */
    @Column(name = "2000")
    public byte[] getSecure() {
        return this.secure;
    }

    @Column(name = "106")
    public byte[] getStartDay() {
        return this.start_day;
    }

    @Column(name = "107")
    public byte[] getStartMonth() {
        return this.start_month;
    }

    @Column(name = "108")
    public byte[] getStartYear() {
        return this.start_year;
    }

    @Column(name = "103")
    public byte[] getVerificationCode() {
        return this.verificationcode;
    }

    /**
     * Byte setters store the array reference as given, so later changes to the caller's array show
     * through. The encrypt methods route their output through these setters.
     */
    public void setBankName(byte[] bankName) {
        this.bankName = bankName;
    }

    public void setCardComments(byte[] cardComments) {
        this.card_comments = cardComments;
    }

    public void setCardName(byte[] cardName) {
        this.cardname = cardName;
    }

    public void setCardNumber(byte[] cardnumber) {
        this.cardnumber = cardnumber;
    }

    public void setCardPin(byte[] cardPin) {
        this.cardPin = cardPin;
    }

    public void setCardType(byte[] cardType) {
        this.cardtype = cardType;
    }

    /**
     * Country region and identity are set as plain text, bypassing encryption.
     */
    public void setCountryRegion(String countryRegion) {
        this.country_region = countryRegion;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setCreditUserName(byte[] creditUserName) {
        this.credit_user_name = creditUserName;
    }

    public void setExpirationMonth(byte[] expirationMonth) {
        this.expiration_month = expirationMonth;
    }

    public void setExpirationYear(byte[] expirationYear) {
        this.expiration_year = expirationYear;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setIssueNumber(byte[] issueNumber) {
        this.issue_number = issueNumber;
    }

    public void setLastUsedAt(long lastUsedAt) {
        this.lastUsedAt = lastUsedAt;
    }

    /**
     * Takes ciphertext bytes, unlike the builder's setSecure, which takes a plain Boolean.
     */
    public void setSecure(byte[] secure) {
        this.secure = secure;
    }

    public void setStartDay(byte[] startDay) {
        this.start_day = startDay;
    }

    public void setStartMonth(byte[] startMonth) {
        this.start_month = startMonth;
    }

    public void setStartYear(byte[] startYear) {
        this.start_year = startYear;
    }

    public void setVerificationCode(byte[] verificationcode) {
        this.verificationcode = verificationcode;
    }

    /**
     * Used by build when a guid was supplied; unlike on the no-argument path, build does not call
     * init on this instance.
     */
    public CreditCard(String guid) {
        super(guid);
        this.mType = VaultObjectType.CREDIT_CARD;
    }
}
