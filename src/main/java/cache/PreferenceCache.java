package cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A namespace inside one preference file: every key is stored as prefix + "." + key, so several
 * caches can share the file without seeing each other's entries.
 */
public class PreferenceCache {
    private final SharedPreferences prefs;
    private final String prefix;

    public PreferenceCache(Context context, String fileName, String prefix) {
        this.prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        this.prefix = prefix + ".";
    }

    public boolean contains(String key) {
        return prefs.contains(prefix + key);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(prefix + key, defaultValue);
    }

    /**
     * The caller commits or applies the returned editor.
     */
    public SharedPreferences.Editor putString(String key, String value) {
        return prefs.edit().putString(prefix + key, value);
    }

    /**
     * Removes every key of this namespace; the caller commits or applies the returned editor.
     */
    public SharedPreferences.Editor clearAll() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        return editor;
    }
}
