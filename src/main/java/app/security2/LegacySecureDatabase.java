/*
 * Opens the older settings database file and reads and writes its key/value rows, encrypting each
 * value with EncryptionProvider and using the setting name as the IV seed. Constructing it also
 * replaces the EncryptionProvider singleton with one for the given password, and initialize then
 * loads or creates the key seed, which itself is stored in this database's settings table. A
 * failed decryption sends a local reset-app broadcast. SecureDatabase uses this class to copy
 * these rows forward and then deletes the file.
 */
package app.security2;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LegacySecureDatabase {

    public static LegacySecureDatabase instance;
    public final Context context;
    public final SecureDatabaseHelper helper;
    public final EncryptionProvider encryption;
    public SQLiteDatabase database;

    public LegacySecureDatabase(Context context, String password, SecureDatabaseHelper.DatabaseCallback callback) {
        // Only the application context is kept, and it lives as long as the process.
        this.context = context.getApplicationContext();
        helper = new SecureDatabaseHelper(this.context, "MobileSecurityDb", callback);
        encryption = EncryptionProvider.initialize(password);
    }

    public static void deleteDatabase(Context context) {
        context.deleteDatabase("MobileSecurityDb");
    }

    public static boolean databaseExists(Context context) {
        return context.getDatabasePath("MobileSecurityDb").exists();
    }

    public static synchronized LegacySecureDatabase getInstance() {
        if (instance == null) {
            throw new RuntimeException("database must be first be initialized by calling 'init'");
        }
        return instance;
    }

    /**
     * The instance must be set before initSeed runs, because initSeed reads and writes the seed
     * through getInstance().
     */
    public static void initialize(Context context, String password, SecureDatabaseHelper.DatabaseCallback callback) {
        instance = new LegacySecureDatabase(context, password, callback);
        EncryptionProvider.initSeed();
    }

    /**
     * The database is opened lazily and reopened if it has been closed.
     */
    public SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    /**
     * Any null result, from empty input or from a failed decryption, sends the reset broadcast but
     * is still returned to the caller.
     */
    public String decryptValue(String key, String value) {
        String result = encryption.decryptString(value, key);

        if (result == null) {
            resetApp();
        }

        return result;
    }

    @Override
    public void finalize() throws Throwable {
        if (database != null) database.close();
        super.finalize();
    }

    public synchronized boolean isOpen() {
        return database.isOpen();
    }

    /**
     * The name is passed as a bound argument. The seed row comes back as stored; other values are
     * decrypted with the name as the IV seed. A null descriptor, a missing row, an SQLite error or
     * a failed decryption all yield defaultValue, and a failed decryption also sends the reset
     * broadcast.
     */
    public String getSetting(String settingName, TableDescriptor descriptor, String defaultValue) {
        if (descriptor == null) {
            return defaultValue;
        }

        Cursor c = null;
        String result = defaultValue;

        try {
            c = getDatabase().query(descriptor.getName(),
                    new String[]{descriptor.getKeyColumn(), descriptor.getValueColumn()},
                    descriptor.getKeyColumn() + "=?",
                    new String[]{String.valueOf(settingName)}, null, null, null);

            if (c != null && c.moveToFirst()) {
                result = c.getString(c.getColumnIndex(descriptor.getValueColumn()));

                if (!SettingsStore.SETTINGS_REGISTERED_PATH.equals(settingName) && result != null) {
                    result = EncryptionProvider.getInstance().decryptString(result, settingName);

                    if (result == null) {
                        resetApp();
                    }
                }
            }
        } catch (SQLiteException | IllegalStateException ignored) {
        }

        // The cursor is closed after the catch, so it is also closed when the query throws
        // partway.
        if (c != null) {
            c.close();
        }

        return (result != null) ? result : defaultValue;
    }

    /**
     * Sends a broadcast within this process only; nothing in this method clears any data.
     */
    public final void resetApp() {
        Intent intent = new Intent("com.brarilia.common.RESET_APP");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Update-then-insert, which keeps one row per name. It returns the count of updated rows, 1
     * after a successful insert, or 0 when both fail or SQLite throws. Values are encrypted with
     * the key as the IV seed, except the seed row, which encryptString leaves plain.
     */
    public int putSetting(String key, String value, TableDescriptor descriptor) {
        if (key == null || descriptor == null) {
            throw new IllegalArgumentException();
        }
        ContentValues values = new ContentValues();
        values.put(descriptor.getKeyColumn(), key);
        value = EncryptionProvider.getInstance().encryptString(value, key);
        values.put(descriptor.getValueColumn(), value);
        int updatedCount = 0;
        try {
            updatedCount = getDatabase().update(descriptor.getName(), values, descriptor.getKeyColumn() + "=?", new String[]{key});
            if (updatedCount == 0 && getDatabase().insert(descriptor.getName(), null, values) != -1) {
                updatedCount = 1;
            }
        } catch (SQLiteException ignored) {
        }
        return updatedCount;
    }
}
