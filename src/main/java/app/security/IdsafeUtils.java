/*
 * Static helpers for locale defaults, domain and favicon URL derivation, second-based timestamps,
 * a client id, User-Agent strings, connectivity checks and broadcasts limited to this app's
 * package. init fills the two static User-Agent fields, which getUserAgent needs, and initializes
 * the fingerprint manager whose getMid value getClientId appends. These fields are plain statics
 * with no locking.
 */
package app.security;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.google.common.net.InternetDomainName;
import com.lanretro.android.mid.FingerprintManager;
import com.lanretro.idsc.IdscProperties;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class IdsafeUtils {
    public static String userAgent;
    public static String userAgentOxygen;

    /**
     * Null maps to false, so callers can test a nullable Boolean without an unboxing
     * NullPointerException.
     */
    public static Boolean booleanOrFalse(final Boolean b) {
        return b == null ? false : b;
    }

    public static String randomUuid() {
        // Note that Java UUID gives hex string with '-'
        return UUID.randomUUID().toString();
    }

    public static String extractDomain(String domainName) {
        if (domainName == null) {
            return null;
        }

        InternetDomainName faviconDomain = InternetDomainName.from(domainName);
        if (faviconDomain.hasPublicSuffix()) {
            return faviconDomain.topPrivateDomain().toString();
        }

        return null;
    }

    /**
     * Falls back to "US" when the default locale has no country, so the result is never empty.
     */
    public static String defaultCountry() {
        String country = Locale.getDefault().getCountry();
        if (TextUtils.isEmpty(country)) {
            return "US";
        } else {
            return country;
        }
    }

    /**
     * Chains extractHost and then extractDomain, and puts the domain into the format placeholder
     * of the favicon URL template. A null or unparsable URL throws and is caught here, giving
     * null. A URL with no host, or a host without a public suffix, also gives null.
     */
    public static String faviconUrl(String domainName) {
        try {
            String url = null;
            String host = IdsafeUtils.extractHost(domainName);
            String domain = IdsafeUtils.extractDomain(host);
            if (domain != null) {
                url = String.format(IdscProperties.getFaviconURL(), domain);
            }
            return url;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Expects a full URL: a bare "example.com" parses as a relative path, so its host is null.
     */
    public static String extractHost(String urlStr) throws URISyntaxException {
        URI uri = new URI(urlStr);
        return uri.getHost();
    }

    public static String defaultLanguage() {
        String language = Locale.getDefault().getLanguage();
        if (TextUtils.isEmpty(language)) {
            return "en";
        } else {
            return language;
        }
    }

    /**
     * Takes seconds, not milliseconds, and formats with the default locale and time zone.
     */
    public static String formatDate(long timestamp) {
        Date d = new Date(timestamp * 1000);
        return DateFormat.getDateTimeInstance().format(d);
    }

    public static String getClientId() {
        // Builds the fixed prefix "idssandroid-" followed by whatever the fingerprint manager's
        // getMid returns.
        StringBuffer clientId = new StringBuffer("");
        clientId.append("idssandroid");
        clientId.append("-");
        clientId.append(com.lanretro.android.mid.FingerprintManager.getInstance().getMid());
        return clientId.toString();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long currentTimeSeconds() {
        // Integer division truncates, so 1999 ms becomes 1 second.
        return currentTimeMillis() / 1000;
    }

    public static String getUserAgent() {
        // Throws IllegalStateException until initUserAgent has set the field; getUserAgentOxygen
        // returns null in that case instead.
        if (userAgent == null) {
            throw new IllegalStateException("User-Agent is not initialized.");
        }
        return userAgent;
    }

    public static String getUserAgentOxygen() {
        return userAgentOxygen;
    }

    public static void init(Context context) {
        // Repeated calls keep the first User-Agent strings but call the fingerprint manager's
        // initialize each time.
        initUserAgent(context);
        initFingerprint(context);
    }

    public static void initFingerprint(Context context) {
        com.lanretro.android.mid.FingerprintManager.getInstance()
                .initialize(context);
    }

    public static void initUserAgent(Context context) {
        // Returns early once the field is set, so later contexts cannot change either string.
        if (userAgent != null) {
            return;
        }

        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            (new StringBuilder()).append("get package info failed: ").append(e.getMessage());
            info = null;
        }
        // Used when package info cannot be read; a null versionName would be formatted as the text
        // "null".
        String version = "Unknown";
        if (info != null) {
            version = info.versionName;
        }
        // Version 5.2 on OS release 13 produces ".../5.2/Android/13/CC/1".
        userAgent = String.format("IDSafe/%s/Android/%s/CC/1", new Object[]{version, Build.VERSION.RELEASE});
        // Carries only the version; the slot between the two slashes after Android is left empty.
        userAgentOxygen = String.format("IDSafe/%s/Android//Oxygen", new Object[]{version});
    }


    public static boolean isAuthChallengeMissing(IOException ioe) {
        // Matches two exact message texts; any other wording, or a null message, gives false.
        return ioe.getMessage() != null &&
                (ioe.getMessage().equals("Received authentication challenge is null") ||
                        ioe.getMessage().equals("No authentication challenges found"));
    }

    /**
     * Checks for internet connectivity.
     */
    public static boolean isInternetConnected(final Context context) {
        boolean connected = false;
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing service, no active network, or any exception during the query all give false
        // instead of throwing.
        if (connectivityManager == null) {
            return false;
        }
        try {
            NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
            if (nInfo == null) {
                return false;
            }
            connected = nInfo.isConnected();
        } catch (Exception ex) {
            (new StringBuilder()).append("Exception while checking for internet connection").append(ex.getMessage());
            return false;
        }
        return connected;
    }


    /**
     * Format a broadcast intent with action only
     */

    public static void sendBroadcast(Context context, String action) {
        Intent intent = new Intent(action);
        // setPackage limits delivery to receivers in this app's own package, and each helper below
        // does the same.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }


    /**
     * Format a broadcast intent with an integer
     */
    public static void sendBroadcastWithInt(Context context, String key, int message) {
        // Uses one fixed action for the With variants, so receivers tell messages apart by the int
        // stored under key.
        Intent intent = new Intent("com.lanretro.idsafe.message");
        intent.putExtra(key, message);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }



    /**
     * Format a broadcast intent with a List<String>
     */
    public static void sendBroadcastWithList(Context context, String key, int message,
                                             ArrayList<String> value) {
        Intent intent = new Intent("com.lanretro.idsafe.message");
        intent.putExtra(key, message);
        // The list goes under "idsc_data", the same extra name that sendBroadcastWithStrings uses
        // for a single string, so a receiver has to know which type to read.
        intent.putExtra("idsc_data", value);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Format a broadcast intent with a boolean value
     */
    public static void sendBroadcastWithBoolean(Context context, String key, int message,
                                                boolean isForceRefresh) {
        Intent intent = new Intent("com.lanretro.idsafe.message");
        intent.putExtra(key, message);
        intent.putExtra("IS_FORCE_REFRESH_CACHE", isForceRefresh);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * non bundled send broadcast with 2 strings
     */
    public static void sendBroadcastWithStrings(Context context, String action, String key, String value) {
        // Here key is stored as the value of the "vault_message" extra instead of being used as an
        // extra name, and the action comes from the caller.
        Intent intent = new Intent(action);
        intent.putExtra("vault_message", key);
        intent.putExtra("idsc_data", value);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
