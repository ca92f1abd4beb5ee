package com.lanretro.helper;

import android.text.TextUtils;

import com.lanretro.idsc.IdscClient;
import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.vault.data.Address;
import com.lanretro.vault.data.Identity;
import com.lanretro.vault.exception.VaultException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import vault.cache.VaultCache;
import vault.cache.VaultCacheItem;

public class IdentityLoader extends VaultCache {
    /**
     * Holds one identity's decrypted fields after load, and getValue overwrites one field each
     * time it is asked for it. load leaves the address-derived fields null when the identity has
     * no address id or its id matches no Address, whereas getValue sets them to an empty string in
     * that case.
     */
    public static class IdentityRecord extends VaultCacheItem {
        public String cardName;
        public String countryRegion;
        public String salutation;
        public String firstName;
        public String middleName;
        public String lastName;
        public String dobDay;
        public String dobMonth;
        public String dobYear;
        public Boolean gender;
        public Boolean secure;
        public String email;
        public String phoneWork;
        public String phoneHome;
        public String phoneMobile;

        public String address;
        public String street;
        public String street2;
        public String street3;
        public String city;
        public String state;
        public String postal;
        public String aptStreetHouseNum;

        public String cityAlphabet;
        public String streetAlphabet;
        public String street2Alphabet;
        public String addressName;

        public Boolean favoriteFlag;

        public String lastName2;
        public String firstNameAlphabet;
        public String lastNameAlphabet;
        public String firstNameRoman;
        public String lastNameRoman;
        public String phoneFax;
        public String phonePager;
        public String homePage;
        public String salutation2;
        public String phoneExtension;
    }

    /**
     * Source list from the last load; records reach back into it by index, so it has to stay in
     * step with records until the next load.
     */
    public List<Identity> identities;
    /**
     * Address list fetched during load for the address join; getValue fetches its own list into a
     * local variable instead of reading this field.
     */
    public List<Address> addresses;

    /**
     * Decrypted records in card-name order, so the row argument of getValue counts in this sorted
     * order rather than in the order of identities.
     */
    public ArrayList<IdentityRecord> records;

    /**
     * Only stores the client; nothing is fetched until load runs.
     */
    public IdentityLoader(IdscClient idscClient) {
        super();
        client = idscClient;
    }

    /**
     * Unlike TagLoader, availability here depends on checkCache(records) alone, with no version
     * tag compared.
     */
    @Override
    public synchronized boolean isAvailable() {
        return checkCache(records);
    }

    @Override
    public synchronized boolean load() {
        // The field is replaced before the null check, so a failed fetch keeps the old records but
        // makes getValue answer "" for every row until a later load succeeds.
        identities = client.getIdentities();
        if (identities == null) {
            return false;
        }

        // Everything below is rebuilt from scratch, so records and cache from an earlier load are
        // discarded.
        vaultVersion = client.getVaultVersion();
        records = new ArrayList<IdentityRecord>();
        cache = new HashMap<>();

        SecureBinary key = loadKey();
        SecureBinary obfuscationKey = loadObfuscationKey();
        for (int i = 0; i < identities.size(); ++i) {
            Identity ide = identities.get(i);
            try {
                IdentityRecord r = new IdentityRecord();
                r.cardName = safeString(ide.decryptCardName(key));
                // An empty card name skips the identity without a log line, so records may hold
                // fewer entries than identities.
                if (TextUtils.isEmpty(r.cardName))
                {
                    continue;
                }
                r.countryRegion = ide.getCountryRegion();
                r.salutation = safeString(ide.decryptSalutation(key, obfuscationKey));
                r.firstName = safeString(ide.decryptFirstName(key, obfuscationKey));
                r.middleName = safeString(ide.decryptMiddleName(key, obfuscationKey));
                r.lastName = safeString(ide.decryptLastName(key, obfuscationKey));
                r.dobDay = safeString(ide.decryptDOBDay(key, obfuscationKey));
                r.dobMonth = safeString(ide.decryptDOBMonth(key, obfuscationKey));
                r.dobYear = safeString(ide.decryptDOBYear(key, obfuscationKey));
                r.gender = safeBoolean(ide.decryptGender(key));
                r.secure = safeBoolean(ide.decryptSecure(key));
                r.email = safeString(ide.decryptEmail(key, obfuscationKey));
                r.phoneWork = safeString(ide.decryptPhoneWork(key, obfuscationKey));
                r.phoneHome = safeString(ide.decryptPhoneHome(key, obfuscationKey));
                r.phoneMobile = safeString(ide.decryptPhoneMobile(key, obfuscationKey));
                r.address = ide.getAddress();
                r.favoriteFlag = ide.getFavorite();
                r.lastName2 = safeString(ide.decryptLastName2(key, obfuscationKey));
                r.firstNameAlphabet = safeString(ide.decryptFirstNameAlphabet(key, obfuscationKey));
                r.lastNameAlphabet = safeString(ide.decryptLastNameAlphabet(key, obfuscationKey));
                r.firstNameRoman = safeString(ide.decryptFirstNameRoman(key, obfuscationKey));
                r.lastNameRoman = safeString(ide.decryptLastNameRoman(key, obfuscationKey));
                r.phoneFax = safeString(ide.decryptPhoneFax(key, obfuscationKey));
                r.phonePager = safeString(ide.decryptPhonePager(key, obfuscationKey));
                r.homePage = safeString(ide.decryptHomePage(key, obfuscationKey));
                r.salutation2 = safeString(ide.decryptSalutation(key, obfuscationKey));
                r.phoneExtension = safeString(ide.decryptPhoneExtension(key, obfuscationKey));

                // The address is joined only when the identity carries an address id, and the full
                // address list is fetched again for every such identity.
                if (r.address != null) {
                    addresses = client.getAddresses();
                    Address addr = findAddress(addresses, r.address);
                    if (addr != null) {
                        r.street = safeString(addr.decryptStreet(key, obfuscationKey));
                        r.street2 = safeString(addr.decryptStreet2(key, obfuscationKey));
                        r.street3 = safeString(addr.decryptStreet3(key, obfuscationKey));
                        r.city = safeString(addr.decryptCity(key, obfuscationKey));
                        r.state = safeString(addr.decryptState(key, obfuscationKey));
                        r.postal = safeString(addr.decryptPostal(key, obfuscationKey));
                        r.aptStreetHouseNum = safeString(addr.decryptAptStreetHouseNum(key, obfuscationKey));
                        r.cityAlphabet = safeString(addr.decryptAddrCityAlphabet(key, obfuscationKey));
                        r.streetAlphabet = safeString(addr.decryptAddrStreetAlphabet(key, obfuscationKey));
                        r.street2Alphabet = safeString(addr.decryptAddrStreet2Alphabet(key, obfuscationKey));
                        r.addressName = safeString(addr.decryptAddressName(obfuscationKey));
                    }
                }

                // The loop position i is handed to addRecordToCache with the record, and getValue
                // reads r.index to reach identities; e.g. with identities A, B, C where B has an
                // empty card name, C's record is the second entry in records but is added with i
                // equal to 2.
                addRecordToCache(i, ide, r);
                records.add(r);
            } catch (Exception e) {
                System.err.println(String.format("Discard corrupted item: %s reason: %s",
                        identities.get(i).getId(),
                        e.getMessage()));
            }
        }

        // Sorting after the loop moves records away from their loop order, which is why getValue
        // finds the source Identity through r.index instead of using the row number directly.
        Collections.sort(records, recordComparator);
        publish(records);
        return true;
    }

    /**
     * Linear search for the first Address whose key equals addressId; a null list, a null
     * addressId or no match all give null, and entries with a null key are passed over.
     */
    public final Address findAddress(List<Address> addresses, String addressId) {
        if (addresses == null) {
            return null;
        }

        for (Address addr : addresses) {
            String id = addr.getKey();
            if (id != null && id.equals(addressId)) {
                return addr;
            }
        }

        return null;
    }

    // Decrypts the field selected by its numeric column id and stores it on the record.
    public synchronized String getValue(int row, int column) {
        // A row at or past count, or data not loaded, gives an empty string, while an unknown
        // column or a failing decrypt gives null, so callers see two different empty results.
        if (row >= count || records == null || identities == null) {
            return "";
        }

        IdentityRecord r = records.get(row);
        if (r == null) {
            return "";
        }

        Identity ide = identities.get(r.index);
        if (ide == null) {
            return "";
        }

        SecureBinary key = loadKey();
        SecureBinary obfuscationKey = loadObfuscationKey();
        try {
            // This first switch covers fields stored on the Identity itself and returns at once;
            // any column it does not match falls through to the address lookup below.
            switch (column) {
            case 1:
                r.cardName = safeString(ide.decryptCardName(key));
                return r.cardName;
            case 2:
                r.countryRegion = ide.getCountryRegion();
                return r.countryRegion;
            case 3:
                r.salutation = safeString(ide.decryptSalutation(key, obfuscationKey));
                return r.salutation;
            case 4:
                r.firstName = safeString(ide.decryptFirstName(key, obfuscationKey));
                return r.firstName;
            case 5:
                r.middleName = safeString(ide.decryptMiddleName(key, obfuscationKey));
                return r.middleName;
            case 6:
                r.lastName = safeString(ide.decryptLastName(key, obfuscationKey));
                return r.lastName;
            case 7:
                r.dobDay = safeString(ide.decryptDOBDay(key, obfuscationKey));
                return r.dobDay;
            case 8:
                r.dobMonth = safeString(ide.decryptDOBMonth(key, obfuscationKey));
                return r.dobMonth;
            case 9:
                r.dobYear = safeString(ide.decryptDOBYear(key, obfuscationKey));
                return r.dobYear;
            case 10:
                // Gender is stored without safeBoolean, so when decryptGender yields null this
                // column returns null rather than a "true" or "false" string, unlike column 11.
                r.gender = ide.decryptGender(key);
                return r.gender != null ? Boolean.toString(r.gender) : null;
            case 11:
                r.secure = safeBoolean(ide.decryptSecure(key));
                return Boolean.toString(r.secure);
            case 12:
                r.email = safeString(ide.decryptEmail(key, obfuscationKey));
                return r.email;
            case 13:
                r.phoneWork = safeString(ide.decryptPhoneWork(key, obfuscationKey));
                return r.phoneWork;
            case 14:
                r.phoneHome = safeString(ide.decryptPhoneHome(key, obfuscationKey));
                return r.phoneHome;
            case 15:
                r.phoneMobile = safeString(ide.decryptPhoneMobile(key, obfuscationKey));
                return r.phoneMobile;
            case 25:
                r.lastName2 = safeString(ide.decryptLastName2(key, obfuscationKey));
                return r.lastName2;
            case 26:
                r.firstNameAlphabet = safeString(ide.decryptFirstNameAlphabet(key, obfuscationKey));
                return r.firstNameAlphabet;
            case 27:
                r.lastNameAlphabet = safeString(ide.decryptLastNameAlphabet(key, obfuscationKey));
                return r.lastNameAlphabet;
            case 28:
                r.firstNameRoman = safeString(ide.decryptFirstNameRoman(key, obfuscationKey));
                return r.firstNameRoman;
            case 29:
                r.lastNameRoman = safeString(ide.decryptLastNameRoman(key, obfuscationKey));
                return r.lastNameRoman;
            case 30:
                r.phoneFax = safeString(ide.decryptPhoneFax(key, obfuscationKey));
                return r.phoneFax;
            case 31:
                r.phonePager = safeString(ide.decryptPhonePager(key, obfuscationKey));
                return r.phonePager;
            case 32:
                r.homePage = safeString(ide.decryptHomePage(key, obfuscationKey));
                return r.homePage;
            case 33:
                r.salutation2 = safeString(ide.decryptSalutation(key, obfuscationKey));
                return r.salutation2;
            case 35:
                r.phoneExtension = safeString(ide.decryptPhoneExtension(key, obfuscationKey));
                return r.phoneExtension;
            case 16:
                // Column 16 returns the stored address id itself, not a decrypted value.
                r.address = ide.getAddress();
                return r.address;
            }

            // Reached for columns 17 to 24, 36 to 41 and every unmatched column, so the favorite,
            // extra and metadata columns (24, 23, 22) also run after getAddresses and findAddress,
            // and an exception there makes them return null.
            List<Address> addresses = client.getAddresses();
            Address addr = findAddress(addresses, ide.getAddress());
            switch (column) {
            case 17:
                // A missing or unmatched address clears the field to an empty string and returns
                // it instead of null; each address case below follows the same pattern.
                if (addr == null) {
                    r.street = "";
                    return r.street;
                }
                r.street = safeString(addr.decryptStreet(key, obfuscationKey));
                return r.street;
            case 18:
                if (addr == null) {
                    r.street2 = "";
                    return r.street2;
                }
                r.street2 = safeString(addr.decryptStreet2(key, obfuscationKey));
                return r.street2;
            case 41:
                if (addr == null) {
                    r.street3 = "";
                    return r.street3;
                }
                r.street3 = safeString(addr.decryptStreet3(key, obfuscationKey));
                return r.street3;
            case 19:
                if (addr == null) {
                    r.city = "";
                    return r.city;
                }
                r.city = safeString(addr.decryptCity(key, obfuscationKey));
                return r.city;
            case 20:
                if (addr == null) {
                    r.state = "";
                    return r.state;
                }
                r.state = safeString(addr.decryptState(key, obfuscationKey));
                return r.state;
            case 21:
                if (addr == null) {
                    r.postal = "";
                    return r.postal;
                }
                r.postal = safeString(addr.decryptPostal(key, obfuscationKey));
                return r.postal;
            case 36:
                if (addr == null) {
                    r.aptStreetHouseNum = "";
                    return r.aptStreetHouseNum;
                }
                r.aptStreetHouseNum = safeString(addr.decryptAptStreetHouseNum(key, obfuscationKey));
                return r.aptStreetHouseNum;
            case 37:
                if (addr == null) {
                    r.cityAlphabet = "";
                    return r.cityAlphabet;
                }
                r.cityAlphabet = safeString(addr.decryptAddrCityAlphabet(key, obfuscationKey));
                return r.cityAlphabet;
            case 38:
                if (addr == null) {
                    r.streetAlphabet = "";
                    return r.streetAlphabet;
                }
                r.streetAlphabet = safeString(addr.decryptAddrStreetAlphabet(key, obfuscationKey));
                return r.streetAlphabet;
            case 39:
                if (addr == null) {
                    r.street2Alphabet = "";
                    return r.street2Alphabet;
                }
                r.street2Alphabet = safeString(addr.decryptAddrStreet2Alphabet(key, obfuscationKey));
                return r.street2Alphabet;
            case 40:
                if (addr == null) {
                    r.addressName = "";
                    return r.addressName;
                }
                r.addressName = safeString(addr.decryptAddressName(obfuscationKey));
                return r.addressName;
            case 24:
                r.favoriteFlag = ide.getFavorite();
                r.favoriteFlag = safeBoolean(r.favoriteFlag);
                return  Boolean.toString(r.favoriteFlag);
            case 23:
                return readExtra(ide, r);
            case 22:
                return readMetadata(r, ide);
            // Columns with no case, such as 34 or 42, end here and return null.
            default:
                break;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Any exception from the client becomes a null key, which callers pass on to the decrypt
     * methods unchanged.
     */
    public SecureBinary loadKey() {
        try {
            return client.getKey();
        } catch (Exception e) {
            return null;
        }
    }

    public SecureBinary loadObfuscationKey() {
        try {
            return client.getObfuscationKey(loadKey());
        } catch (VaultException e) {
            return null;
        }
    }

    /**
     * Orders records by card name ignoring case, e.g. "bank" before "Card"; when compareNullable
     * does not report NOTNULL for the records or for their card names, its own result value is
     * returned instead.
     */
    public Comparator<IdentityRecord> recordComparator = new Comparator<IdentityRecord>() {
        @Override
        public int compare(IdentityRecord r1, IdentityRecord r2) {
            CompareConst ret = CompareUtil.compareNullable(r1, r2);
            if (ret == CompareConst.NOTNULL) {
                ret = CompareUtil.compareNullable(r1.cardName, r2.cardName);
                if (ret == CompareConst.NOTNULL) {
                    return r1.cardName.compareToIgnoreCase(r2.cardName);
                }
            }
            return ret.getValue();
        }
    };

}
