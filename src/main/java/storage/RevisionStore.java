package storage;

import android.content.Context;

/**
 * The last push revision seen per entity and channel, kept in the app's preferences.
 */
public class RevisionStore {
    private static final String PREFS = "spoc_revisions";

    public static int getRevision(String entity, int channel, Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(entity + "/" + channel, 0);
    }

    public static void saveRevision(String entity, int channel, int revision, Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(entity + "/" + channel, revision).apply();
    }
}
