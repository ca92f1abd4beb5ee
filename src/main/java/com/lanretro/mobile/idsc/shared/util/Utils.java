/*
 * Static helpers for the vault library that share one stored Context for the string preferences.
 * The other helpers take their Context, Activity or view as an argument. Together they cover
 * search matching, byte conversion, API and layout checks, version lookup, WebView cache removal
 * and soft keyboard control.
 */
package com.lanretro.mobile.idsc.shared.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;

/**
 * Small helpers shared by the vault library. setContext must be called before the preference
 * helpers are used.
 */
public class Utils {

    /**
     * Read by getPreference and setPreference; it is null until setContext runs, and calling
     * either helper before then throws NullPointerException.
     */
    private static Context sContext;

    public static void setContext(Context context) {
        // Prefers the application context and falls back to the given context only when the
        // application context is null.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Returns "" when the preference is not set.
     */
    public static String getPreference(String key, String prefName) {
        SharedPreferences prefs = sContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    public static void setPreference(String key, String value, String prefName) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getPreference right after sees the new value.
        sContext.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Big-endian, 8 bytes.
     */
    public static byte[] longToBytes(long value) {
        // Long.SIZE / Byte.SIZE is 64 / 8 = 8. ByteBuffer's default order puts the most
        // significant byte first, so 1L becomes seven zero bytes followed by 0x01.
        return ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(value).array();
    }

    public static boolean isMarshMallowAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isPieAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isRTLLayout(Context context) {
        // Reads the resources' current configuration, so the result follows the locale's text
        // direction and not a single view's own setting.
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Null stays null; otherwise lower-cased in the English locale, so the result does not depend
     * on the device language.
     */
    public static String toLowerCase(String value) {
        return value == null ? null : value.toLowerCase(Locale.ENGLISH);
    }

    /**
     * True when any attribute value contains filterText, ignoring case. An empty filter matches.
     */
    public static boolean getSearchResult(Map<String, String> attributes, String filterText) {
        // Checked before the map is read, so an empty or null filter returns true even for an
        // empty map.
        if (TextUtils.isEmpty(filterText)) {
            return true;
        }
        // Filter and values are both lowered in the default locale, so the filter "Bank" matches
        // the value "myBANK account".
        String filter = filterText.toLowerCase(Locale.getDefault());
        for (String value : attributes.values()) {
            // Null values are skipped, and the first value that contains the filter ends the loop.
            if (value != null && value.toLowerCase(Locale.getDefault()).contains(filter)) {
                return true;
            }
        }
        // Also reached when attributes is empty.
        return false;
    }

    /**
     * The app's version name, or defaultValue when it cannot be read.
     */
    public static String getVersion(Context context, String defaultValue) {
        try {
            // Flags 0 asks for no extra package details. A null versionName is returned as is and
            // does not fall back to defaultValue.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            // Any exception, such as the package not being found, gives defaultValue.
            return defaultValue;
        }
    }

    /**
     * Deletes what the app's WebViews keep in the cache directory.
     */
    public static void clearWebViewAppCache(Context context) {
        // Both known WebView directory names are tried. A missing one gives null from listFiles
        // and a delete that returns false, so nothing is thrown.
        deleteRecursively(new File(context.getCacheDir(), "WebView"));
        deleteRecursively(new File(context.getCacheDir(), "org.chromium.android_webview"));
    }

    /**
     * Children are removed first because File.delete removes only empty directories. The result of
     * delete is not used, so a file that stays is not reported.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static void openSoftInputFromWindow(EditText editText) {
        // Focus comes first because the input method opens the keyboard for the focused view.
        // SHOW_IMPLICIT marks the request as one the user did not make directly.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void closeSoftInputFromWindow(Activity activity) {
        // A null activity or no focused view leaves nothing to hide, and the method returns
        // without doing anything.
        View focus = activity == null ? null : activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // The focused view's window token names the window whose keyboard is hidden; flags
                // 0 adds no hide conditions.
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }
}
