package com.lanretro.helper;

import android.text.TextUtils;

import com.lanretro.idsc.IdscClient;
import com.lanretro.idsc.data.type.SecureBinary;
import com.lanretro.vault.data.BankAccount;
import com.lanretro.vault.data.Wallet;
import com.lanretro.vault.exception.VaultException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import vault.cache.VaultCache;
import vault.cache.VaultCacheItem;

public class BankAccountRepository extends VaultCache{
    /**
     * One decrypted account as held in bankItems; the fields stay null until load or getBankField
     * fills them. The accessors are static and take the item as their first argument, so the calls
     * below pass the item twice.
     */
    public static class BankAccountItem extends VaultCacheItem {
        public String name;
        public String ownerName;
        public String routingNumber;
        public String accountNumber;
        public String bankName;
        /**
         * Boxed, so they can be null; getBankField unboxes them with booleanValue, and a null
         * there is caught and makes that call return null.
         */
        public Boolean secure;
        public Boolean favorite;

        public static String getName(BankAccountItem item) {
            return item.name;
        }

        /**
         * Each setter stores the value and also returns it, so getBankField can update the item
         * and return the field in one expression.
         */
        public static String setName(BankAccountItem item, String name) {
            item.name = name;
            return name;
        }

        public static String setOwnerName(BankAccountItem item, String ownerName) {
            item.ownerName = ownerName;
            return ownerName;
        }

        public static String setRoutingNumber(BankAccountItem item, String routingNumber) {
            item.routingNumber = routingNumber;
            return routingNumber;
        }

        public static String setAccountNumber(BankAccountItem item, String accountNumber) {
            item.accountNumber = accountNumber;
            return accountNumber;
        }

        public static String setBankName(BankAccountItem item, String bankName) {
            item.bankName = bankName;
            return bankName;
        }

        public static Boolean getSecure(BankAccountItem item) {
            return item.secure;
        }

        public static Boolean setSecure(BankAccountItem item, Boolean secure) {
            item.secure = secure;
            return secure;
        }

        public static Boolean getFavorite(BankAccountItem item) {
            return item.favorite;
        }

        public static Boolean setFavorite(BankAccountItem item, Boolean favorite) {
            item.favorite = favorite;
            return favorite;
        }
    }

    /**
     * Sorted by name after load, so its positions differ from those in wallets; getBankField takes
     * a position in this list and reaches the wallet through the item's index.
     */
    public ArrayList<BankAccountItem> bankItems;
    /**
     * Holds every account the client returned, in client order, including the ones load skipped or
     * discarded, so wallet positions recorded during load remain valid.
     */
    public List<Wallet> wallets;

    public BankAccountRepository(IdscClient client) {
        this.client = client;
    }

    @Override
    public synchronized boolean isAvailable() {
        return checkCache(bankItems);
    }

    @Override
    public synchronized boolean load() {
        // Assigned before the null check, so a failed fetch leaves wallets null while bankItems,
        // cache and vaultVersion keep the previous load's values; getBankField then returns an
        // empty string.
        wallets = client.getBankAccounts();
        Wallet wallet;
        BankAccount bankAccount;
        BankAccountItem item;
        // Collects the ids of wallets whose decryption or caching threw.
        List<String> discards = new LinkedList<String>();
        if (wallets == null) {
            return false;
        }
        vaultVersion = client.getVaultVersion();
        bankItems = new ArrayList<BankAccountItem>();
        cache = new HashMap<String, VaultCacheItem>();
        // Both keys are fetched once and shared by every account in this load; each helper returns
        // null instead of throwing a VaultException.
        SecureBinary key = loadKey();
        SecureBinary obfuscationKey = loadObfuscationKey();
        int i = 0;
        while (i < wallets.size()) {
            wallet = wallets.get(i);
            // The cast sits outside the try, so only failures from decrypting, caching or adding
            // an item are caught per account.
            bankAccount = (BankAccount)wallet;
            try {
                item = new BankAccountItem();
                item.setName(item, safeString(bankAccount.decryptName(key)));
                // items without a name are skipped
                if (!TextUtils.isEmpty(item.getName(item))) {
                    item.setOwnerName(item, safeString(bankAccount.decryptOwnerName(key, obfuscationKey)));
                    item.setRoutingNumber(item, safeString(bankAccount.decryptRoutingNumber(key, obfuscationKey)));
                    item.setAccountNumber(item, safeString(bankAccount.decryptAccountNumber(key, obfuscationKey)));
                    item.setBankName(item, safeString(bankAccount.decryptBankName(key)));
                    item.setSecure(item, safeBoolean(bankAccount.decryptSecure(key)));
                    item.setFavorite(item, bankAccount.getFavorite());
                    // Receives the wallet's position i, not its later position in bankItems;
                    // getBankField indexes wallets by item.index.
                    addRecordToCache(i, bankAccount, item);
                    bankItems.add(item);
                }
            } catch (Exception ex) {
                // The whole account is dropped when any one field fails, and the loop still
                // advances to the next wallet.
                discards.add(wallet.getId());
                System.err.println(String.format("Discard corrupted item: %s reason: %s",  wallets.get(i).getId(), ex.getMessage()));
            }
            i++;
        }

        // Sorting happens before publish, so the list handed on and the positions getBankField
        // uses are in name order.
        Collections.sort(bankItems, comparator);
        publish(bankItems);
        return true;
    }

    /**
     * Orders null items first, then items with a null name, then by name ignoring case. For
     * example, "apple" sorts before "Bank" once case is ignored, although a plain compareTo would
     * put "Bank" first because 'B' (66) is less than 'a' (97).
     */
    public Comparator<BankAccountItem> comparator = new Comparator<BankAccountItem>() {
        @Override
        public int compare(BankAccountItem o1, BankAccountItem o2) {
            // NOTNULL is returned only when both sides are present; any other result decides the
            // order at once.
            CompareConst ret = CompareUtil.compareNullable(o1, o2);
            if (ret != CompareConst.NOTNULL) {
                return ret.getValue();
            }

            ret = CompareUtil.compareNullable(BankAccountItem.getName(o1), BankAccountItem.getName(o2));
            if (ret != CompareConst.NOTNULL) {
                return ret.getValue();
            }

            return BankAccountItem.getName(o1).compareToIgnoreCase(BankAccountItem.getName(o2));
        }
    };

    /**
     * Returns one freshly decrypted field of the item at this position in bankItems and stores it
     * back into the item. Type codes: 1 owner name, 2 routing number, 3 account number, 4 name, 5
     * bank name, 8 secure and 11 favorite as "true" or "false", and 9 and 10 through readExtra and
     * readMetadata. Returns "" when the guard fails or the item or wallet is null, and null for
     * any other code or when the branch throws.
     */
    public synchronized String getBankField(int index, int type) {
        // count comes from the cache base class; the null checks make calls made before a
        // successful load return an empty string.
        if (index < count && bankItems != null && wallets != null) {
            BankAccountItem item = bankItems.get(index);
            if (item == null) {
                return "";
            }

            // item.index is used as a position in wallets, not in bankItems, because bankItems was
            // re-sorted.
            BankAccount bankAccount = (BankAccount)wallets.get(item.index);
            if (bankAccount == null) {
                return "";
            }

            // The keys are fetched again on every call, so each field read goes back to the
            // client.
            SecureBinary key = loadKey();
            SecureBinary obfuscationKey = loadObfuscationKey();
            if (type == 1) {
                try {
                    return item.setOwnerName(item, safeString(bankAccount.decryptOwnerName(key, obfuscationKey)));
                } catch (Exception ex) {

                }
            } else if (type == 2) {
                try {
                    return item.setRoutingNumber(item, safeString(bankAccount.decryptRoutingNumber(key, obfuscationKey)));
                } catch (Exception ex) {

                }
            } else if (type == 3) {
                try {
                    return item.setAccountNumber(item, safeString(bankAccount.decryptAccountNumber(key, obfuscationKey)));
                } catch (Exception ex) {

                }
            } else if (type == 4) {
                try {
                    return item.setName(item, safeString(bankAccount.decryptName(key)));
                } catch (Exception ex) {

                }
            } else if (type == 5) {
                try {
                    return item.setBankName(item, safeString(bankAccount.decryptBankName(key)));
                } catch (Exception ex) {

                }
            } else if (type == 8) {
                try {
                    item.setSecure(item, safeBoolean(bankAccount.decryptSecure(key)));
                    // For example, if decryptSecure yields true, the item's secure field becomes
                    // TRUE and the call returns the string "true".
                    return Boolean.toString(item.getSecure(item).booleanValue());
                } catch (Exception ex) {

                }
            } else if (type == 9) {
                try {
                    return readExtra(bankAccount, item);
                } catch (Exception ex) {

                }
            } else if (type == 11) {
                try {
                    item.setFavorite(item, safeBoolean(bankAccount.getFavorite()));
                    return Boolean.toString(item.getFavorite(item).booleanValue());
                } catch (Exception ex) {

                }
            } else if (type == 10) {
                try {
                    return readMetadata(item, bankAccount);
                } catch (Exception ex) {

                }
            } else {
                return null;
            }
            // Reached only when the chosen branch threw; the exception is swallowed and the caller
            // gets null.
            return null;
        }

        return "";
    }

    /**
     * Catches every exception from the client and returns null in its place.
     */
    public SecureBinary loadKey() {
        try {
            return client.getKey();
        } catch (Exception ex) {
            return null;
        }
    }

    public SecureBinary loadObfuscationKey() {
        try {
            // Calls loadKey again, so a load asks the client for the key twice. Only
            // VaultException is caught here; other exceptions reach the caller.
            return client.getObfuscationKey(loadKey());
        } catch (VaultException ex) {
            return null;
        }
    }

}
