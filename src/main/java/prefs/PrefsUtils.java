/*
 * Reads or writes one key of the default SharedPreferences for the given context on each call. The
 * getters without a default pass false, 0, 0L or null to the defaulted ones. Each OrDefault method
 * is the same call under another name. Removes and puts use apply, so the in-memory value changes
 * at once, while the disk write happens later and reports no failure.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Typed reads and writes on the app's default SharedPreferences, the same store the settings
 * screens use. A missing key reads as the given default, or false / 0 / null when none is given.
 */
public final class PrefsUtils {

    private PrefsUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static void remove(Context context, String key) {
        // Removing a key that is not present leaves the store unchanged.
        prefs(context).edit().remove(key).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        // SharedPreferences throws ClassCastException when the key holds another type. For
        // example, a key written with putInt and then read here throws instead of returning the
        // default.
        return prefs(context).getBoolean(key, defValue);
    }

    public static boolean getBooleanOrDefault(Context context, String key, boolean defValue) {
        return getBoolean(context, key, defValue);
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defValue) {
        // int and long are stored as separate types. After putLong(key, 5), a getInt on that key
        // throws instead of returning 5.
        return prefs(context).getInt(key, defValue);
    }

    public static int getIntOrDefault(Context context, String key, int defValue) {
        return getInt(context, key, defValue);
    }

    public static long getLong(Context context, String key) {
        return getLong(context, key, 0L);
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static long getLongOrDefault(Context context, String key, long defValue) {
        return getLong(context, key, defValue);
    }

    public static String getString(Context context, String key) {
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defValue) {
        // With a null default, a missing key returns null, so callers of the one-argument
        // getString must check for null.
        return prefs(context).getString(key, defValue);
    }

    public static String getStringOrDefault(Context context, String key, String defValue) {
        return getString(context, key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        // A null value removes the key, so a later getString returns the caller's default.
        prefs(context).edit().putString(key, value).apply();
    }
}
