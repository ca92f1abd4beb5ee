/*
 * Creates the settings table when the secure database is first created, and does nothing when it
 * is upgraded.
 */
package settings;

import android.database.sqlite.SQLiteDatabase;

import app.security2.SecureDatabaseHelper;

public class SettingsDbCallback implements SecureDatabaseHelper.DatabaseCallback {

    @Override
    public void createDatabase(SQLiteDatabase database) {
        SettingsStore.createSettingsTable(database);
    }

    @Override
    public void upgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
