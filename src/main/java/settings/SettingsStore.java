/*
 * Reads and writes app settings as name and value rows in a single table, reached through the
 * SecureDatabase singleton and described by settingsSpec. Setters for keys and the auth token
 * reject null or empty input, while the matching clear methods write "" instead of deleting the
 * row. String getters default to "", so a cleared setting and one never set read the same. Numeric
 * settings are stored as decimal strings and parsed back on read. checkSecureKey combines the
 * stored key and verify key to test a password.
 */
package settings;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.brarilia.passwordmanager.AppPreferences;
import com.brarilia.passwordmanager.backend.models.SyncStoreResponse;

import app.crypto.keystore.CryptoHelper;

import app.security2.SecureDatabase;
import app.security2.TableDescriptor;

public class SettingsStore {

    /**
     * NonNull is only an annotation; this method does not check for null at run time.
     */
    public static void setEmbargoStatus(@NonNull String embargoStatus) {
        SecureDatabase.getInstance().putString("embargoStatus", embargoStatus, settingsSpec);
    }

    /**
     * Null or empty input throws. setFileKeyBackend instead ignores such input.
     */
    public static void setFileKeyDecrypted(String encryptedFileKey) {
        if (TextUtils.isEmpty(encryptedFileKey)) {
            throw new IllegalArgumentException("An empty/null encryptionFileKey is not permissible");
        }
        SecureDatabase.getInstance().putString("pmFileKeyDecrypted", encryptedFileKey, settingsSpec);
    }

    public static void setFingerprintVerifyKey(String encryptedFingerprintKey) {
        if (TextUtils.isEmpty(encryptedFingerprintKey)) {
            throw new IllegalArgumentException("An empty/null encryptionKey is not permissible");
        }
        SecureDatabase.getInstance().putString("fingerprint_verify_key", encryptedFingerprintKey, settingsSpec);
    }

    /**
     * Empty input returns without writing, so any earlier value stays; use clearFileKeyBackend to
     * blank it.
     */
    public static void setFileKeyBackend(String fileKey) {
        if (TextUtils.isEmpty(fileKey)) {
            return;
        }
        SecureDatabase.getInstance().putString("pmFileKeyBackend", fileKey, settingsSpec);
    }

    public static void setKey(String encryptionKey) {
        if (TextUtils.isEmpty(encryptionKey)) {
            throw new IllegalArgumentException("An empty/null key is not permissible");
        }
        SecureDatabase.getInstance().putString("pmKey", encryptionKey, settingsSpec);
    }

    /**
     * Stores the response's toString() under "sync_store_date", the same key read by
     * getSyncStoreData. A null response throws NullPointerException.
     */
    public static void setSyncStoreData(SyncStoreResponse syncStoreResponse) {
        String responseString = syncStoreResponse.toString();
        SecureDatabase.getInstance().putString("sync_store_date", responseString, settingsSpec);
    }

    public static void setUnlockGracePeriod(long gracePeriod) {
        SecureDatabase.getInstance().putString("unlock_grace_period",
                String.valueOf(gracePeriod), settingsSpec);
    }

    public static void setUnlockLastTimestamp(long timestamp) {
        SecureDatabase.getInstance().putString("unlock_last_timestamp",
                String.valueOf(timestamp), settingsSpec);
    }

    public static void setVerifyKey(String verifyEnvSecureKey) {
        if (TextUtils.isEmpty(verifyEnvSecureKey)) {
            throw new IllegalArgumentException("An empty/null verifyKey is not permissible");
        }
        SecureDatabase.getInstance().putString("verify_key", verifyEnvSecureKey, settingsSpec);
    }

    /**
     * Blanks the token with "", because setAuthToken refuses empty input.
     */
    public static void clearAuthToken() {
        SecureDatabase.getInstance().putString("authToken", "", settingsSpec);
    }

    public static void disableBiometricUnlock() {
        SecureDatabase.getInstance().putBoolean("is_biometric_unlock_enabled",
                false, settingsSpec);
    }

    public static void clearEmbargoStatus() {
        SecureDatabase.getInstance().putString("embargoStatus", "", settingsSpec);
    }

    public static void clearFileKeyDecrypted() {
        SecureDatabase.getInstance().putString("pmFileKeyDecrypted", "", settingsSpec);
    }

    public static void clearFingerprintVerifyKey() {
        SecureDatabase.getInstance().putString("fingerprint_verify_key", "", settingsSpec);
    }

    public static void clearFileKeyBackend() {
        SecureDatabase.getInstance().putString("pmFileKeyBackend", "", settingsSpec);
    }

    public static void clearKey() {
        SecureDatabase.getInstance().putString("pmKey", "", settingsSpec);
    }

    public static void clearSyncStoreData() {
        SecureDatabase.getInstance().putString("sync_store_date", "", settingsSpec);
    }

    /**
     * Restores the same FIVE_MINUTES_MS value that getUnlockGracePeriod returns when no value is
     * stored.
     */
    public static void resetUnlockGracePeriod() {
        setUnlockGracePeriod(AppPreferences.FIVE_MINUTES_MS);
    }

    /**
     * Stores 0, which getUnlockLastTimestamp also returns when no value is stored.
     */
    public static void resetUnlockLastTimestamp() {
        setUnlockLastTimestamp(0);
    }

    public static void clearVerifyKey() {
        SecureDatabase.getInstance().putString("verify_key", "", settingsSpec);
    }

    public static String getAuthToken() {
        return SecureDatabase.getInstance().getString("authToken", settingsSpec, "");
    }

    public static String getEmbargoStatus() {
        return SecureDatabase.getInstance().getString("embargoStatus", settingsSpec, "");
    }

    public static String getFileKeyDecrypted() {
        return SecureDatabase.getInstance().getString("pmFileKeyDecrypted", settingsSpec, "");
    }

    public static String getFingerprintVerifyKey() {
        return SecureDatabase.getInstance().getString("fingerprint_verify_key", settingsSpec, "");
    }

    public static String getFileKeyBackend() {
        return SecureDatabase.getInstance().getString("pmFileKeyBackend", settingsSpec, "");
    }

    public static String getKey() {
        return SecureDatabase.getInstance().getString("pmKey", settingsSpec, "");
    }

    public static String getSyncStoreData() {
        return SecureDatabase.getInstance().getString("sync_store_date", settingsSpec, "");
    }

    /**
     * A missing row yields the FIVE_MINUTES_MS default, but a stored value that does not parse
     * yields 0. For example, "" or "abc" makes parseLong throw, the exception is swallowed, and
     * result stays 0.
     */
    public static long getUnlockGracePeriod() {
        String value = SecureDatabase.getInstance().getString("unlock_grace_period",
                settingsSpec, AppPreferences.FIVE_MINUTES_MS.toString());
        long result = 0;
        try {
            result = Long.parseLong(value);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    /**
     * Same parsing as getUnlockGracePeriod, except that a missing row and an unparsable value both
     * give 0.
     */
    public static long getUnlockLastTimestamp() {
        String value = SecureDatabase.getInstance().getString("unlock_last_timestamp",
                settingsSpec, "0");
        long result = 0;
        try {
            result = Long.parseLong(value);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    public static String getVerifyKey() {
        return SecureDatabase.getInstance().getString("verify_key", settingsSpec, "");
    }

    /**
     * With settingsSpec this builds "create table if not exists settingPManager (settingName text
     * not null, settingValue text not null);". The if not exists clause makes repeated calls
     * harmless. The statement puts no unique or primary key constraint on the name column.
     */
    public static void createSettingsTable(SQLiteDatabase database) {
        StringBuilder createTableSqlBuilder = new StringBuilder();
        createTableSqlBuilder.append("create table if not exists ");
        createTableSqlBuilder.append(settingsSpec.getName());
        createTableSqlBuilder.append(" (");
        createTableSqlBuilder.append(settingsSpec.getKeyColumn());
        createTableSqlBuilder.append(" text not null, ");
        createTableSqlBuilder.append(settingsSpec.getValueColumn());
        createTableSqlBuilder.append(" text not null");
        createTableSqlBuilder.append(");");
        database.execSQL(createTableSqlBuilder.toString());
    }

    /**
     * False when the setting has never been stored.
     */
    public static boolean isBiometricUnlockEnabled() {
        return SecureDatabase.getInstance().getBoolean("is_biometric_unlock_enabled",
                settingsSpec, false);
    }

    /**
     * Decrypts password with the stored key, then decrypts the stored verify key with that result; true
     * only when this gives back the same secure key. An empty first result returns false.
     */
    public static boolean checkSecureKey(String password) {
        boolean matches = false;
        // If clearKey has run, getKey() returns "", and the helper receives that empty value.
        String secureKey = CryptoHelper.decryptSecureKey(password, getKey());
        if (!TextUtils.isEmpty(secureKey)) {
            // The equals call is made on the non-empty secureKey, so a null from decryptWithKey
            // simply gives false.
            if (secureKey.equals(CryptoHelper.decryptWithKey(getVerifyKey(), secureKey))) {
                matches = true;
            }
        }
        return matches;
    }

    /**
     * Null or empty input throws; clearAuthToken is the way to blank the token.
     */
    public static void setAuthToken(String authToken) {
        if (TextUtils.isEmpty(authToken)) {
            throw new IllegalArgumentException("An empty/null token is not permissible");
        }
        SecureDatabase.getInstance().putString("authToken", authToken, settingsSpec);
    }

    public static void setBiometricUnlockEnabled(boolean enabled) {
        SecureDatabase.getInstance().putBoolean("is_biometric_unlock_enabled", enabled, settingsSpec);
    }

    /**
     * Every read and write in this class, plus createSettingsTable, takes its table and column
     * names from this object. Changing a name points all of them at a new table, and rows already
     * stored under the old names are no longer read.
     */
    public static TableDescriptor settingsSpec = new TableDescriptor() {
        @Override
        public String getKeyColumn() {
            return "settingName";
        }

        @Override
        public String getName() {
            return "settingPManager";
        }

        @Override
        public String getValueColumn() {
            return "settingValue";
        }
    };
}
