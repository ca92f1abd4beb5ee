/*
 * Current settings store. Each setting is kept under Sha1Hasher.hash of its name, with its value
 * encrypted to a blob by the shared AesEncryption object. initialize builds the singleton, writes
 * 30 decoy rows when no key row exists yet, then copies any legacy database into this one through
 * putString and deletes the legacy file. Reads that fail to decrypt send the same local reset
 * broadcast as the legacy store. The key row, stored under the hash of SETTINGS_KEYS, holds raw
 * bytes from storeEncryptionKeys rather than an encrypted string.
 */
package app.security2;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Random;

import prefs.Sha1Hasher;

public class SecureDatabase {

    public static SecureDatabase instance;
    public final Context context;
    public final com.brarilia.common.security.new_aes.AesEncryption encryption;
    public final SecureDatabaseHelper helper;
    public SQLiteDatabase database;

    public SecureDatabase(Context context, final SecureDatabaseHelper.DatabaseCallback callback) {
        this.context = context.getApplicationContext();
        // The file name differs from the legacy one, so both files can exist side by side while
        // migration runs.
        helper = new SecureDatabaseHelper(this.context, "MobileSecurity.db", callback);
        encryption = com.brarilia.common.security.new_aes.AesEncryption.getInstance();
    }

    public static synchronized SecureDatabase getInstance() {
        if (instance == null) {
            throw new RuntimeException("database must be first be initialized by calling 'init'");
        }
        return instance;
    }

    /**
     * password is used only to open the legacy store during migration. readEncryptionKeys goes
     * through getDatabase, so the file and its settings table are created here on first run,
     * before the decoys and the migration write to them.
     */
    public static void initialize(Context context,
                                  String password,
                                  SecureDatabaseHelper.DatabaseCallback callback) throws IllegalStateException {

        instance = new SecureDatabase(context, callback);
        byte[] storedKeys = instance.readEncryptionKeys();
        // a database without stored keys is new and gets decoy entries first
        if (storedKeys == null) {
            instance.fillDummyEntries();
        }
        instance.migrateLegacy(context, password);
    }

    /**
     * SettingsStore uses this check to choose between this store and the legacy one.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    public SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public synchronized boolean isOpen() {
        return database.isOpen();
    }

    /**
     * Runs only when the legacy file exists. Opening it through LegacySecureDatabase.initialize
     * also replaces the EncryptionProvider singleton and loads the seed, which lets the legacy
     * values be decrypted. Rows that fail to decrypt trigger resetApp and are copied as "".
     * Closing and deleting the file at the end keeps a finished migration from running again.
     */
    public final void migrateLegacy(final Context context, String password) {
        boolean databaseExists = LegacySecureDatabase.databaseExists(context);
        if (databaseExists) {
            // These hooks do nothing, so the legacy file's schema is left as it is.
            LegacySecureDatabase.initialize(context, password, new SecureDatabaseHelper.DatabaseCallback() {
                @Override
                public void createDatabase(SQLiteDatabase db) {
                }

                @Override
                public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            });
            Cursor cursor = LegacySecureDatabase.getInstance().getDatabase().query("settings", null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Columns 0 and 1 are settingName and settingValue, in the order createTable
                    // declares them, because the query selects all columns.
                    String settingName = cursor.getString(0);
                    String settingValueEncrypted = cursor.getString(1);
                    // The seed row is stored as plain text (see LegacySecureDatabase.getSetting).
                    String settingValue = SettingsStore.SETTINGS_REGISTERED_PATH.equals(settingName)
                            ? settingValueEncrypted
                            : LegacySecureDatabase.getInstance().decryptValue(settingName, settingValueEncrypted);
                    if (settingValue == null) {
                        settingValue = "";
                    }

                    try {
                        // putString hashes the name and encrypts the value with the new
                        // encryption; a constraint error skips only that row.
                        putString(settingName, settingValue, SettingsStore.SETTINGS_TABLE);
                    } catch (SQLiteConstraintException e) {
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
            LegacySecureDatabase.getInstance().getDatabase().close();
            LegacySecureDatabase.deleteDatabase(context);
        }
    }

    @Override
    public void finalize() throws Throwable {
        if (database != null) database.close();
        super.finalize();
    }

    /**
     * Writes 30 rows. Each name joins a Gaussian draw, the current time in milliseconds and a
     * trailing "i", and each value is another Gaussian draw. All of them go through putString, so
     * they are hashed and encrypted the same way as real settings.
     */
    public final void fillDummyEntries() {
        long seed = System.currentTimeMillis();
        Random rnd = new Random(seed);
        for (int i = 0; i < 30; i++) {
            putString(String.valueOf(rnd.nextGaussian()) + String.valueOf(System.currentTimeMillis()) + "i", String.valueOf(rnd.nextGaussian()), SettingsStore.SETTINGS_TABLE);
        }
    }

    /**
     * Only a case-insensitive "true" gives true. A missing row returns
     * String.valueOf(defaultValue), which maps back to defaultValue, and any other text gives
     * false.
     */
    public boolean getBoolean(String settingName, TableDescriptor descriptor, boolean defaultValue) {
        final String result = getString(settingName, descriptor, String.valueOf(defaultValue));
        if (result == null) {
            return defaultValue;
        }
        return result.equalsIgnoreCase(String.valueOf(true));
    }

    /**
     * Returns the stored blob as it is, without decryption, or null when the row is missing or
     * SQLite throws.
     */
    public byte[] readEncryptionKeys() {
        byte[] result = null;
        String settingName = Sha1Hasher.hash(SettingsStore.SETTINGS_KEYS);
        Cursor c = null;

        try {
            c = getDatabase().query("settings", new String[]{"settingName", "settingValue"}, "settingName='" + settingName + "'", null, null, null, null);
            if (c != null && c.moveToFirst()) {
                byte[] blob = c.getBlob(c.getColumnIndex("settingValue"));
                result = blob;
            }
        } catch (SQLiteException ignored) {
        }

        if (c != null) {
            c.close();
        }

        return result;
    }

    /**
     * Returns defaultValue for a null descriptor, a missing row, a blob of 7 bytes or fewer, or an
     * SQLite error. A longer blob is decrypted; when decryption gives null, the reset broadcast is
     * sent and null is returned instead of defaultValue.
     */
    public String getString(String settingName, TableDescriptor descriptor, String defaultValue) {
        if (descriptor == null) {
            return defaultValue;
        }
        String secureSettingName = Sha1Hasher.hash(settingName);
        Cursor c = null;
        String result = defaultValue;
        try {
            c = getDatabase().query(descriptor.getName(),
                    new String[]{descriptor.getKeyColumn(), descriptor.getValueColumn()},
                    descriptor.getKeyColumn() + "='" + secureSettingName + "'",
                    null, null, null, null);

            if (c != null && c.moveToFirst()) {
                byte[] blob = c.getBlob(c.getColumnIndex(descriptor.getValueColumn()));
                if (blob != null && blob.length > 7) {
                    result = encryption.decrypt(blob);
                    if (result == null) {
                        resetApp();
                    }
                }
            }
        } catch (SQLiteException ignored) {
        }

        if (c != null) {
            c.close();
        }
        return result;
    }

    public final void resetApp() {
        Intent intent = new Intent("com.brarilia.common.RESET_APP");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Update-then-insert of the raw bytes under the hashed SETTINGS_KEYS name, with no encryption.
     * It returns the update count, 1 after an insert, or 0 when both fail or SQLite throws.
     */
    public int storeEncryptionKeys(@NonNull byte[] bytes) {
        int updatedCount = 0;
        String settingName = Sha1Hasher.hash(SettingsStore.SETTINGS_KEYS);
        String[] settingNameValue = new String[]{settingName};
        ContentValues values = new ContentValues();
        values.put("settingName", settingName);
        values.put("settingValue", bytes);
        try {
            updatedCount = getDatabase().update("settings", values, "settingName=?", settingNameValue);
            if (updatedCount == 0 && getDatabase().insert("settings", null, values) != -1) {
                updatedCount = 1;
            }
        } catch (SQLiteException ignored) {
        }
        return updatedCount;
    }

    /**
     * The row key is Sha1Hasher.hash(key), the same lookup getString uses, and the value is
     * encrypted before the update-then-insert. It returns the updated count, 1 after an insert, or
     * 0 on failure.
     */
    public int putString(String key, @NonNull String value, TableDescriptor descriptor) {
        if (key == null || descriptor == null) {
            throw new IllegalArgumentException();
        }
        String settingName = Sha1Hasher.hash(key);
        String[] settingNameValue = new String[]{settingName};
        ContentValues values = new ContentValues();
        values.put(descriptor.getKeyColumn(), settingName);
        byte[] encryptedValue = encryption.encrypt(value);
        values.put(descriptor.getValueColumn(), encryptedValue);
        int updatedCount = 0;
        try {
            updatedCount = getDatabase().update(descriptor.getName(), values, descriptor.getKeyColumn() + "=?", settingNameValue);
            if (updatedCount == 0 && getDatabase().insert(descriptor.getName(), null, values) != -1) {
                updatedCount = 1;
            }
        } catch (SQLiteException ignored) {
        }
        return updatedCount;
    }

    public int putBoolean(String key, boolean value, TableDescriptor descriptor) {
        // Stored as "true" or "false", which getBoolean compares without regard to case.
        return putString(key, String.valueOf(value), descriptor);
    }
}
