package prefs;

import android.content.Context;

/**
 * Schema version of the secure settings database; raising it makes SecureDatabaseHelper upgrade.
 */
public final class DatabaseVersion {
    private static final int VERSION = 1;

    private DatabaseVersion() {
    }

    public static int get(Context context) {
        return VERSION;
    }
}
