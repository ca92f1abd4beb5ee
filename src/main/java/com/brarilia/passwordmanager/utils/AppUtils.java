/*
 * Gathers static helpers for the clipboard, device and network checks, view trees, icon lookup,
 * store links and user identification. Two pieces of state are shared: the whitelistedApps array
 * and the trustedPackages list. The static initialisers fill whitelistedApps with two defaults,
 * then let loadWhitelistedApps replace them from preferences, and build trustedPackages from
 * VendorApps. getUserInstalledPackages filters installed packages against trustedPackages, and
 * containsNoBlockedApps returns false as soon as one of those packages appears in whitelistedApps.
 */
package com.brarilia.passwordmanager.utils;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.crypto.keystore.CryptoHelper;
import app.net.DomainNormalizer;
import app.net.HostExtractor;
import crash.CrashReporter;
import com.google.android.gms.common.GoogleApiAvailability;
import prefs.Sha1Hasher;

import com.brarilia.passwordmanager.AppPreferences;
import com.brarilia.passwordmanager.PManagerApplication;
import com.brarilia.passwordmanager.R;
import com.brarilia.passwordmanager.backend.models.PMAuthResponse;
import com.brarilia.passwordmanager.tracking.Tracking;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class AppUtils {
    public static void copyToClipboard(ClipboardManager clipboard, String label, String text) {
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /**
     * Insert spaces into the text every n characters
     *
     * @param text to be split
     * @param n    number of characters between each space
     * @return the returned text with spaces added
     */
    public static String insertSpaceEvery(String text, int n) {
        // Each run of n characters gets a space appended, then trim drops the trailing one:
        // ABCDEFGHI with n 4 becomes ABCD EFGH I, and ABCDEFGH becomes ABCD EFGH.
        return text.replaceAll("(.{" + n + "})", "$1 ").trim();
    }

    /**
     * Returns if the Google Play Services application is installed or not
     */
    public static boolean isPlayServicesAvailable(Context context) {
        // find out if there is the google play services package on this device
        GoogleApiAvailability playServicesChecker = GoogleApiAvailability.getInstance();

        if (playServicesChecker != null) {
            // find out if the google play services package is in a state that is supported by this application
            int errorCode = playServicesChecker.isGooglePlayServicesAvailable(context);

            // 0: available, 2: installed, but with a version needing an update
            return errorCode == 0
                    || errorCode == 2;
        }

        return false;
    }

    public static void clearClipboard(Context context) {
        // Callers must be on a thread without a Looper and may call this only once per thread,
        // because Looper.prepare throws otherwise.
        Looper.prepare();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // on Samsung devices the clipboard is overwritten with several filler entries
        if (isSamsungDevice()) {
            // Writes 20 entries labelled PwmData, each the blank string resource followed by its
            // index 0 to 19, so successive entries differ.
            for (int i = 0; i < 20; i++) {
                copyToClipboard(clipboard, "PwmData", context.getString(R.string.string_blank)+i);
            }
        } else {
            copyToClipboard(clipboard, "PwmData", "");
        }
    }

    /**
     * The 36-character UUID text loses its four hyphens and is upper-cased, giving 32 hexadecimal
     * characters.
     */
    public static synchronized String generateUniqueId() {
        UUID uid = UUID.randomUUID();
        String uuidString = uid.toString();
        return uuidString.toString().replaceAll("-", "").toUpperCase();
    }

    /**
     * Walks the tree breadth first, using the list as a queue. The result starts with the given
     * view and lists each level before the next; a plain View yields a one-element list.
     */
    public static List<View> getAllChildViews(View view) {
        List<View> allViews = new ArrayList<>();
        List<View> viewsToVisit = new ArrayList<>();
        viewsToVisit.add(view);
        while (!viewsToVisit.isEmpty()) {
            View currentChild = viewsToVisit.remove(0);
            allViews.add(currentChild);
            if (!(currentChild instanceof ViewGroup)) {
                continue;
            }
            ViewGroup viewGroup = (ViewGroup) currentChild;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                viewsToVisit.add(viewGroup.getChildAt(i));
            }
        }
        return allViews;
    }

    public static String getEnvironment() {
        return "production";
    }

    public static Locale getLocale(Context context) {
        // Takes the first entry of the configuration's locale list, the user's primary locale.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public static String getManufacturer() {
        // Lower-cased so isSamsungDevice can compare against an all-lowercase name.
        return Build.MANUFACTURER.toLowerCase();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Returns null when no host can be extracted. Otherwise the file name is the Sha1Hasher hash
     * of a fixed prefix joined to the host, plus .png, so the same host always maps to the same
     * name.
     */
    public static String getIconFileName(String domain) {
        String host = HostExtractor.extractHost(domain);
        if (TextUtils.isEmpty(host)) {
            return null;
        }

        return Sha1Hasher.hash("vendor".concat(host)).concat(".png");
    }

    /**
     * Reduces the domain to its top private domain before naming the file, so subdomains of one
     * site share an icon. Null or empty input, or a domain with no host, gives null.
     */
    public static String getIconUrl(String domain) {
        String url = null;
        if (!TextUtils.isEmpty(domain)) {
            domain = DomainNormalizer.getTopPrivateDomain(domain);

            String fileName = AppUtils.getIconFileName(domain);
            if (fileName != null) {
                url = "https://icons.example/" + fileName;
            }
        }

        return url;
    }

    @NonNull
    public static HashSet<String> getUserInstalledPackages(Context context) {
        HashSet<String> userApps = new HashSet<>();
        try {
            //Get all installed apps on this device
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo packageInfo = packages.get(i);
                String appPackageName = packageInfo.packageName;
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 &&
                        !trustedPackages.contains(appPackageName)) {
                    userApps.add(appPackageName == null ? "" : appPackageName);
                }
            }
        } catch (RuntimeException e) {
            CrashReporter.getInstance().logException(e);
        }
        return userApps;
    }

    /**
     * Falls back to the input when the normalizer returns null or empty, so an unrecognised domain
     * passes through unchanged.
     */
    public static String normalizeDomain(String domain) {
        String normalizedDomain = DomainNormalizer.getTopPrivateDomain(domain);
        if (!TextUtils.isEmpty(normalizedDomain)) {
            return normalizedDomain;
        }
        return domain;
    }

    public static void openSystemSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            // A missing settings screen or a refused launch is logged instead of thrown.
            CrashReporter.getInstance().logException(e);
        }
    }

    public static void openPlayStoreListing(Context context) {
        String appName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));

        // Looks for a handler of the market link that belongs to the store's own package. If one
        // is found, the intent is pinned to that activity and started in a new, reset task, and
        // the method returns.
        final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo otherApp : otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                final ActivityInfo otherAppActivity = otherApp.activityInfo;
                final ComponentName componentName = new ComponentName(otherAppActivity.applicationInfo.packageName, otherAppActivity.name);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(componentName);
                context.startActivity(intent);
                return;
            }
        }

        // Without that handler, the listing opens as a web page through any app that can view it.
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Check if the network is available on the device
     *
     * @return True if network is available, False otherwise
     */
    public static boolean isNetworkAvailable() {
        // Get a handle to the Application Context
        Context context = PManagerApplication.Companion.getInstance();

        // Get a handle to the ConnectivityManager
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a ConnectivityManager, the network is assumed to be available.
        if (connectivityManager == null) {
            return true;
        }
        // Get a handle to the object that represents the information for the currently active
        // default data network.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // Return whether the active network exists and is connected to the Internet.
        return !(activeNetwork == null || !activeNetwork.isConnected());
    }

    public static boolean isValidEmail(String target) {
        // Null or empty input is rejected before the pattern match.
        if (TextUtils.isEmpty(target)) {
            return false;
        }

        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isSamsungDevice() {
        if (!TextUtils.isEmpty(getManufacturer())) {
            return getManufacturer().equals("samsung");
        }

        return false;
    }

    /**
     * The user's distinct id is encrypted with key and then passed to identifyPostLogin, which
     * also stores it; an empty id skips identification entirely.
     */
    public static void identifyUser(PMAuthResponse tokenData, String key) {
        String installationId = tokenData.getData().getUser().getDistinctId();
        if (!TextUtils.isEmpty(installationId)) {
            String distinctId = (CryptoHelper.encrypt(key, installationId));
            Tracking.identifyPostLogin(PManagerApplication.Companion.getInstance(), distinctId);
        }
    }

    /**
     * Check if there aren't other apps with tapjacking vulnerabilities installed on device.
     *
     * @param context - a valid Android Context.
     * @return - true if there are no blocked apps (the user may enable Autofill)
     * false if there may be blocked apps (the user cannot enable Autofill)
     */
    public static boolean containsNoBlockedApps(Context context) {
        // Returns false when any installed non-system package outside trustedPackages appears in
        // whitelistedApps, and also when no such package was found at all. It returns true only
        // when packages exist and none match, or when reading the array throws.
        HashSet<String> userInstalledPackages = AppUtils.getUserInstalledPackages(context);
        try {
            if (!userInstalledPackages.isEmpty()) {
                for (String userInstalledPackage : userInstalledPackages) {
                    for (int i = 0; i < whitelistedApps.length(); i++) {
                        if (whitelistedApps.get(i).equals(userInstalledPackage)) {
                            return false;
                        }
                    }
                }
            } else {
                return false;
            }
        } catch (JSONException e) {
        }
        return true;
    }

    /**
     * Stored JSON replaces the current list only when it parses to a non-empty array. Empty,
     * unparsable or missing preferences keep the list as it was, which at class load is the two
     * defaults.
     */
    public static void loadWhitelistedApps() {
        String whitelistedAppsString = AppPreferences.getTapjackingWhitelist(PManagerApplication.Companion.getInstance());
        if (!TextUtils.isEmpty(whitelistedAppsString)) {
            JSONArray parsedJson;

            try {
                parsedJson = new JSONArray(whitelistedAppsString);
            } catch (JSONException e) {
                parsedJson = new JSONArray();
            }

            if (parsedJson.length() > 0) {
                whitelistedApps = parsedJson;
            }
        }
    }

    public static JSONArray whitelistedApps;

    static {
        //add defaults
        whitelistedApps = new JSONArray();
        // Defaults go in before loadWhitelistedApps runs, so stored preferences can replace them,
        // but an empty store cannot leave the list empty.
        whitelistedApps.put("jp.ne.hardyinfinity.bluelightfilter.free");
        whitelistedApps.put("com.urbandroid.lux");

        loadWhitelistedApps();
    }

    /**
     * Copied into an ArrayList because the VendorApps list comes from Arrays.asList, which is
     * fixed size, and the static block below adds to it.
     */
    public static final List<String> trustedPackages = new ArrayList<>(VendorApps.packageNames);

    static {
        trustedPackages.add("com.google.android.gms");
    }
}
