/*
 * Opens a named SQLite file at the version DatabaseVersion.get reports. On first creation it makes
 * the settings table, and it passes creation and upgrade events to an optional callback.
 * SecureDatabase and LegacySecureDatabase both open their files through it.
 */
package app.security2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import prefs.DatabaseVersion;

public class SecureDatabaseHelper extends SQLiteOpenHelper {

    /**
     * May be null, in which case the hooks are skipped.
     */
    public DatabaseCallback listener;

    public SecureDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseCallback callback) {
        super(context, name, factory, version);
        listener = callback;
    }

    public SecureDatabaseHelper(Context context, String name, DatabaseCallback callback) {
        this(context, name, null, DatabaseVersion.get(context), callback);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The settings table is created before the callback runs, so the callback can already use
        // it.
        SettingsStore.createTable(db);
        if (listener != null) {
            listener.createDatabase(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // On an upgrade the settings table is left unchanged unless the callback changes it.
        if (listener != null) {
            listener.upgradeDatabase(db, oldVersion, newVersion);
        }
    }

    public interface DatabaseCallback {
        void createDatabase(SQLiteDatabase db);

        void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);
    }
}
