/*
 * Keeps most of the app's persisted settings and one-time flags in one SharedPreferences file
 * named by PREFS_NAME. They are read and written through a single process-wide instance returned
 * by getInstance. init must run with a Context before the first getInstance call: getInstance
 * throws without it, and the instance's field initializer opens the preferences file from that
 * context. Many keys are suffixed, and a few prefixed, with a caller-supplied counter string, so
 * the same setting is stored separately per counter, while version-code history goes through
 * PreferenceUtils into the file named by PREFERENCE. Several settings are cached in instance
 * fields after the first read and change only through their own setters after a successful commit.
 * Default configuration comes from one Properties object loaded once and shared by both loaders,
 * and resource lists are built lazily into static fields.
 */
package com.lanretro.mobile.idsc.shared.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import app.security.PreferenceUtils;

import com.lanretro.mobile.idsc.shared.util.CrashDump;
import com.lanretro.mobile.idsc.shared.util.Utils;
import com.lanretro.mobile.safebrowser.sharedUtils.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import diagnostics.DiagnosticsEmail;
import app.logging.LoggingController;

/**
 * Configuration Manager class for the application
 */
public class ConfigurationManager {
    /**
     * Extra key under which sendBroadCast attaches its string payload next to the caller's own int
     * extra.
     */
    public static final String DATA_FIELD = "idsc_data";
    /**
     * Action string of every intent sent by sendBroadCast; a receiver must register for this
     * action to get the result and data extras.
     */
    public static final String IDSC_MESSAGE = "com.lanretro.idsafe.message";
    public static final String TYPE_VAULT_MESSAGE = "vault_message";
    /**
     * Earlier keys of the upgrade flag, read only by isOldUpgradeKeyExists and
     * isOldUpgradeKeyV2Exists; the flag that is still written lives under
     * LOCAL_PIN_USED_FOR_UPGRADE_USER.
     */
    public static final String LOCAL_PIN_USED_FOR_UPGRADE_USER_DEPRECATED = "LocalPinUsedforUpgradeUser";
    public static final String LOCAL_PIN_USED_FOR_UPGRADE_USER_DEPRECATED_v2 = "NPW_LocalPinUsedforUpgradeUser";
    public static final String WAX_IMPLEMENTATION = "WAXImpl";
    public static final String APP_CENTER_ID = "app_center_id";
    public static final String ASK_PRODUCT_URL = "ask_product_name";
    public static final String REPORT_PROBLEM_URL = "report_problem_url";
    /**
     * Property name, not a preference key: getLogEmail passes it to getConfigValue to find the
     * diagnostics recipient, falling back to an empty string.
     */
    public static final String SUPPORT_EMAIL_TO_SEND_DIAGNOSTICS_LOGS = "support_email_to_send_logs";
    public static final String DIAGNOSTICS_LOG_CIPHER_SEED = "YOUR_DIAGNOSTICS_LOG_CIPHER_SEED";
    /**
     * Log file name given to the DiagnosticsEmail built by getLogEmail; only the name travels, no
     * file is opened in this class.
     */
    public static final String DIAGNOSTICS_LOG_FILE_NAME = "NPWDiagnostics.log";
    public static final int DIAGNOSTICS_LOG_FILE_SIZE_LIMIT = 1024000;
    public static final String OLD_LOG_FILE_NAME = "Application Diagnostics.log";
    public static final int MESSAGE_COPY_CONTENT_FROM_WEBVIEW = 6;
    /**
     * Preference key of the logging switch; getLoggingPreference caches what it reads, and
     * setLoggingPreference also pushes the value to LoggingController.
     */
    public static final String ENABLE_LOGGING = "key_logging_enable";
    public static final String LOCATION_ENABLE = "key_location_enable";
    /**
     * Used both as the first-read default in getLocationEnable and as the value written by
     * setDefaultEnableLocation.
     */
    public static final boolean DEFAULT_LOCATION_ENABLE = true;
    public static final String SAFE_SEARCH_ENABLE = "key_safe_search_enable";
    /**
     * getSafeSearchEnabled picks this default when isBrowserEmbedded is true and
     * DEFAULT_SAFE_SEARCH_DISABLE otherwise, while setDefaultEnableSafeSearch writes this enabled
     * value in either case.
     */
    public static final boolean DEFAULT_SAFE_SEARCH_ENABLE = true;
    public static final boolean DEFAULT_SAFE_SEARCH_DISABLE = false;
    /**
     * A stored start time of 0 means not limited: the elapsed time then equals the current epoch
     * millis, far above one hour, so isPinRateLimitActive returns false.
     */
    public static final long DEFAULT_PIN_RATE_LIMITED = 0L;
    /**
     * Values stored by setDeviceType and compared by the isDeviceType checks; getDeviceType
     * returns 2, the unknown type, when nothing is stored.
     */
    public static final int DEVICE_TYPE_PHONE = 0;
    public static final int DEVICE_TYPE_TABLET = 1;
    public static final int DEVICE_TYPE_UNKNOWN = 2;
    /**
     * PIN status values stored per counter by setPin; getPinStatus falls back to 2, so a counter
     * that was never given a status counts as uninstalled.
     */
    public static final int PIN_INSTALLED = 0;
    public static final int PIN_NOT_INTERESTED = 1;
    public static final int PIN_UNINSTALLED = 2;
    /**
     * Name of the SharedPreferences file behind almost every getter and setter here and behind the
     * preferences field; version history uses the separate PREFERENCE file instead.
     */
    private static final String PREFS_NAME = "nsb_config";
    private static final String HOME_PAGE = "home_page";
    public static final String CC_ACTION = "cc_action";
    /**
     * Key prefix for the per-counter auto-logout timeout; a counter "c" is stored under
     * auto_logoutc.
     */
    public static final String AUTO_LOGOUT = "auto_logout";
    // default 2 hours
    private static final int AUTO_LOGOUT_DEFAULT_TIMEOUT = 7200;
    /**
     * Key prefix for the per-counter clipboard timeout; getClearClipBoardTime returns
     * CLEAR_CLIPBOARD_DEFAULT_TIMEOUT when the counter has no stored value.
     */
    private static final String CLEAR_CLIPBOARD = "clear_clipboard";
    private static final int CLEAR_CLIPBOARD_DEFAULT_TIMEOUT = 300;
    private static final String AUTO_CAPTURE_LOGIN = "auto_capture_logins";
    private static final boolean DEFAULT_AUTO_CAPTURE_LOGIN_ENABLE = true;
    private static final String APP_AUTOFILL = "app_autofill";
    private static final String APP_AUTOFILL_SERVICE = "app_autofill_service";
    /**
     * Password generator keys, each suffixed with the counter by both
     * savePasswordGeneratorSettings and getPasswordGeneratorSettings so every counter keeps its
     * own settings.
     */
    private static final String PASSWORD_GENERATOR_NUMBER = "isNumbersAllowed";
    private static final String PASSWORD_GENERATOR_SPECIAL_CHAR = "isSpecialCharAllowed";
    private static final String PASSWORD_GENERATOR_ALPHA = "isAlphaAllowed";
    private static final String PASSWORD_GENERATOR_MIXEDCASE = "isMixedCaseAllowed";
    private static final String PASSWORD_GENERATOR_PASSWORD_LENGTH = "DefaultPasswordLength";
    /**
     * Generator defaults used for a counter with nothing saved: every character class allowed and
     * a length of 20.
     */
    private static final boolean IS_PASSWORD_ALPHA = true;
    private static final boolean IS_PASSWORD_NUMBER = true;
    private static final boolean IS_PASSWORD_SPECIALCHAR = true;
    private static final boolean IS_PASSWORD_MIXEDCASE = true;
    private static final int DEFAULT_PASSWORD_LENGTH = 20;
    private static final String IDIENTITY_WELCOME_PAGE = "welcomepage";
    /**
     * Home page returned and cached by getHomePage when none has been saved.
     */
    private static final String DEFAULT_HOME_PAGE = "about:blank";
    /**
     * isNewAccount checks contains before reading, so a missing key yields true, and a present key
     * returns its stored value; this default is not what callers see in either case.
     */
    private static final String IS_NEW_ACCOUNT = "is_new_account";
    private static final boolean DEFAULT_IS_NEW_ACCOUNT = false;
    /**
     * Key prefix of the per-counter PIN status; setPin writes it and getPinStatus reads it.
     */
    private static final String PIN = "PIN";
    /**
     * The delay and backup-count keys are read through getValue with their defaults, which are 72,
     * 24 and 3 when nothing is stored.
     */
    private static final String SEQUENTIAL_DELAY = "sequential_delay";
    private static final int DEFAULT_SEQUENTIAL_DELAY = 72;
    private static final String INITIAL_DELAY = "initial_delay";
    private static final int DEFAULT_INITIAL_DELAY = 24;
    private static final String NO_OF_BACKUP_FILES = "no_of_backup_files";
    private static final int DEFAULT_NO_OF_BACKUP_FILES = 3;
    /**
     * Encoding name returned and cached by getEncode; the default is used until setEncode stores
     * another value.
     */
    private static final String ENCODE = "encode";
    private static final String DEFAULT_ENCODE = "utf-8";
    /**
     * Used both as the preference key holding the stored URI and as the property name looked up by
     * getDefaultWrsURI when nothing is stored.
     */
    private static final String DEFAULT_WRS_URI = "default_wrs_uri";
    /**
     * Major and minor codes live in the PREFS_NAME file, while versionCode (alone or with a
     * counter suffix) and app_version_code go through PreferenceUtils into the PREFERENCE file.
     */
    private static final String IDIENTITY_SAFE_MAJOR_VERSION_CODE = "majorCode";
    private static final String IDIENTITY_SAFE_MINOR_VERSION_CODE = "minorCode";
    private static final String IDIENTITY_SAFE_VERSION_CODE = "versionCode";
    private static final String IDIENTITY_SAFE_APP_VERSION_CODE = "app_version_code";
    private static final String LOCAL_NA = "local_na";
    private static final String NKS_MID = "nks_mid";
    /**
     * Per-counter keypad flag, off unless setRandomizeKeypadEnable stores true for that counter.
     */
    private static final String RANDOMIZE_KEYPAD = "randomize_keypad";
    private static final boolean DEFAULT_RANDOMIZE_KEYPAD_ENABLE = false;
    /**
     * Per-counter first-authentication flag; isFirstAuthenticate reads it through the preferences
     * field and treats a missing key as true.
     */
    private static final String FIRST_AUTH = "app_first_auth";
    private static final String FIRST_TUTORIAL_SCREEN = "first_tutorial_screen";
    private static final String IS_DEEP_LINKING_APP_NOT_INSTALLED_STATE_HONOURED = "is_deep_linking_app_not_installed_state_honoured";
    /**
     * One-shot flag consumed by isFirstOpenWebbrowser, which flips it to false on the first call.
     */
    private static final String FIRST_OPEN_WEBBROWSER = "first_open_webbrowser";
    private static final String NEVER_SHOW_RATE_APP_DIALOG = "never_show_rate_app_dialog";
    private static final String APP_UNLOCK_COUNT_TO_SHOW_WIDGET_TOUR = "app_unlock_count_to_show_widget_tour";
    private static final String WIDGET_TOUR_SHOWN = "widget_tour_shown";
    /**
     * Property name, not a preference key: isBrowserEmbedded looks it up through getConfigValue in
     * the loaded Properties.
     */
    public static final String IS_EMBEDDED_APP = "is_embedded_app";
    private static final String IS_USER_LOGGED_IN_USING_PIN = "is_user_logged_in_using_pin";
    /**
     * Prefix for per-counter unlock counts; the counter-free count under
     * APP_UNLOCK_COUNT_TO_SHOW_WIDGET_TOUR is a separate value.
     */
    private static final String APP_UNLOCK_COUNT = "app_unlock_count";
    private static final String ALLOW_SCREENSHOTS = "allow_screenshots";
    private static final String IME_AUTOFILL_PROMOTION_SHWON = "ime_autofill_promotion_shown";
    private static final String APP_NAME_CHANGE_TOUR = "app_name_change_tour";
    /**
     * Appended after the counter, so the key is counter + remote_unlock_tour_latest, unlike most
     * per-counter keys here, which put the counter last.
     */
    private static final String REMOTE_UNLOCK_TOUR = "remote_unlock_tour_latest";
    private static final String APP_UPDATED = "app_updated";
    private static final String FEEDBACK_FLAG = "feedback";
    private static final String DEVICE_TYPE = "device_type";
    private static final String APP_LAUNCH_COUNT = "app_launch_count";
    private static final String SPECIAL_FEATURE_RATE_APP_DIALOG = "speical_feature_rate_app_dialog";
    private static final String NEVER_SHOW_SPECIAL_FEATURE_RATE_APP_DIALOG = "never_show_speical_feature_rate_app_dialog";
    private static final String ACCESSIBILITY_WILL_DO_THIS_LATER = "accessibilty_will_do_this_later";
    private static final String AUTOFILL_WILL_DO_THIS_LATER = "autofill_will_do_this_later";
    private static final String AUTOFILL_DONT_ASK_AGAIN = "autofill_dont_ask_again";
    private static final String DONTASK_AGAIN_VISIBILITY = "dont_ask_again_visibility";
    private static final String SHOW_ACCESSIBILITY_SERVICE_CONNECTED_TOAST = "show_accessibility_service_connected_toast";
    private static final String SHOW_AUTOFILL_SERVICE_CONNECTED_TOAST = "show_autofill_service_connected_toast";
    /**
     * Counts of unlocks and launches after installing the accessibility or autofill features; the
     * getAppLaunchCountAppAutoFill and setAppLaunchCountAppAutoFill pair reads and writes
     * APP_LAUNCH_COUNT_AFTER_INSTALL_ACCESSIBILITTY.
     */
    private static final String APP_UNLOCK_COUNT_AFTER_INSTALL_ACCESSIBILTY = "app_unlock_count_after_install_accessibility";
    private static final String APP_LAUNCH_COUNT_AFTER_INSTALL_AUTOFILL = "app_launch_count_after_install_autofill";
    private static final String APP_LAUNCH_COUNT_AFTER_INSTALL_ACCESSIBILITTY = "app_launch_count_after_install_accessibility";
    private static final String APP_LAUNCH_COUNT_TOUR_APP_AUTOFILL = "app_launch_count_tour_app_autofill";
    private static final String TOUR_PAGE_SHOWN_ACCESSIBILITY = "tour_page_shown_accessibility";
    private static final String TOUR_PAGE_SHOWN_AUTOFILL = "tour_page_shown_autofill";
    private static final String APP_UNLOCK_COUNT_AFTER_INSTALL_AUTOFILL_SERVICE = "app_unlock_count_after_install_autofill_service";
    private static final String RESET_PASSWORD_BANNER_DUE_STATE = "ResetPasswordBannerDueState";
    private static final String NO_OF_SSO_CALL = "no_of_sso_call";
    private static final String NO_OF_OXYGEN_CALL = "no_of_oxygen_call";
    private static final String CHROME_AUTOFILL_UPDATE = "chrome_autofill_update";
    private static final String AUTOFILL_INTENT_AVAILABILITY = "AutoFillIntentAvailability";
    /**
     * Current key of the upgrade flag; setLocalPinUsedForUpgradeUser writes it with apply and
     * isLocalPinUsedForUpgradeUser reads it with a false default.
     */
    private static final String LOCAL_PIN_USED_FOR_UPGRADE_USER = "NPW_LocalPinUsedforUpgradeUser_v3";
    private static final String NEED_TO_CALL_ENTRY_ACTIVITY = "neew_to_call_entry_activity";
    private static final String NEED_TO_CALL_ENTRY_ACTIVITY_FOR_AUTOFILL = "neew_to_call_entry_activity_for_autofill";
    /**
     * Epoch time written when the app goes to the background; getAppBackgroundStartTime returns -1
     * when it was never written.
     */
    private static final String APP_PAUSE_START_TIME = "AppPauseStartTime";
    private static final String SEND_DEBUG_LOG = "send_debug_log";
    /**
     * Prefix of the per-counter key holding the epoch millis when PIN rate limiting began; a
     * stored 0 means no limit.
     */
    public static final String IS_PIN_RATE_LIMITED = "is_pin_rate_limited";
    private static final String PULL_DOWN_TUT_SHOWN = "pull_down_tut_shown";
    private static final String APP_UPDATED_AFTER_UPGRADE = "app_updated_after_upgrade";
    private static final String SYNC_UNAUTHORIZED_COUNT = "sync_unauthorized_count";
    public static final String SKIP_PRIVATE_BROWSING_MESSAGE = "skip_private_browsing_message";
    private static final String SETTING_BROKEN_COUNT = "settings_broken_count";
    private static final String FINGERPRINT_FAILED_COUNT = "fingerprint_failed_count";
    private static final String FINGERPRINT_TOUR_NO_THANKS = "fingerprint_tour_no_thanks";
    private static final String REMOVE_EXISTING_PING_DB = "remove_existing_ping_db";
    /**
     * Rating lookup is on and the rating dialog off until their setters store otherwise; both are
     * cached after the first read.
     */
    private static final String RATING_LOOKUP = "key_rating_lookup";
    private static final boolean DEFAULT_RATING_LOOKUP = true;
    private static final String SHOW_RATING_DIALOG = "key_rating_dialog";
    private static final boolean DEFAULT_SHOW_RATING_DIALOG = false;
    private static final boolean DEFAULT_LOGGING_PREFERENCE = false;
    /**
     * Highest version code still counted as a 2.5-or-older build by
     * isUserUpgradeFrom2_5OrOlderBuild: a recorded code of 289 or less counts as old, 290 or more
     * does not.
     */
    private static final int IDSAFE_2_5_MIN_VERSION_CODE = 289;
    /**
     * Property name read by isDebugMode; any value other than a case-insensitive true, or no value
     * at all, gives false.
     */
    public static final String IS_DEBUG_MODE = "isDebug";
    /**
     * Name of the second preferences file, reached through PreferenceUtils, that holds the
     * version-code history.
     */
    public static final String PREFERENCE = "preference";
    /**
     * Resource arrays for the PIN and clipboard time lists, loaded on first request by the
     * TimeList methods and kept for the life of the process because they are static.
     */
    private static int[] mPinTimeArray, mClearClipboardTimeArray;
    private static String[] mPinTimeShortArray, mPinTimeLongArray, mClearClipboardTimeShortArray, mClearClipboardTimeLongArray;
    /**
     * Single instance created by getInstance; creation happens under the class lock because
     * getInstance is static synchronized.
     */
    private static ConfigurationManager sInstance = null;
    /**
     * Application context stored by init; every preference and resource read in this class goes
     * through it.
     */
    private static Context sContext;
    private static String TAG = "ConfigurationManager";
    /**
     * Lists and maps built from string-array resources on first request and then returned as the
     * same shared objects to every caller.
     */
    private static List<String> mCreditCardType = null, mTitleList = null;
    private static Map<String, String> mCountryMap = null, mRegionalFormatMap = null;
    /**
     * Evaluated while the instance is constructed, so sContext must already be set or this line
     * throws NullPointerException. Within this class only isFirstAuthenticate reads through this
     * field; other methods fetch the same file again from sContext.
     */
    public SharedPreferences preferences = sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    /**
     * Cached settings: null means not read yet. After the first getter call each holds the stored
     * value until its setter commits a new one. randomizeKeypadEnable is overwritten on every
     * isRandomizeKeypadEnable call and is never read back as a cache.
     */
    public Boolean showRatingDialog, safeSearchEnabled, ratingLookup, locationEnable, skipPrivateBrowsingMessage, loggingPreference,
            randomizeKeypadEnable;
    /**
     * Properties shared by loadDefaultProperties and loadProperties; whichever runs first fills
     * it, and both return this same object from then on.
     */
    public Properties properties;
    /**
     * Caches filled on first read: encode and homePage from storage with their defaults,
     * defaultWrsUri from storage or else from the properties.
     */
    public String defaultWrsUri, encode, homePage;
    /**
     * Cached rate-limit start time, one field for all counters; once set by isPinRateLimited or
     * savePinRateLimitTime it answers for whichever counter is asked next.
     */
    public Long pinRateLimitTime;

    /**
     * Get an instance of the Configuration Manager
     */
    public synchronized static ConfigurationManager getInstance() {
        // Checked before construction because the preferences field initializer dereferences
        // sContext and would otherwise fail with a less clear NullPointerException.
        if (sContext == null) {
            throw new IllegalStateException("Context was not set for ConfigurationManager");
        }
        // Lazy creation under the class lock; every later call returns the same object, so the
        // instance caches persist for the whole process.
        if (null == sInstance) {
            sInstance = new ConfigurationManager();
        }
        return sInstance;
    }

    /**
     * Initialize context
     *
     * @param context
     */
    public static void init(Context context) {
        // Keeps only the application context. Calling init again replaces sContext but does not
        // rebuild an instance that already exists, whose preferences field stays bound to the
        // context seen at construction.
        sContext = context.getApplicationContext();
    }

    /**
     * Sends an implicit broadcast with action IDSC_MESSAGE. The int result goes under the caller's
     * own key and the string under DATA_FIELD. Example: preference "status", result 1 and data
     * "ok" produce extras status=1 and idsc_data=ok, so a receiver must know the caller's key to
     * read the result.
     */
    public static void sendBroadCast(Context context, String preference, int result, String data) {
        Intent msgIntent = new Intent(IDSC_MESSAGE);
        msgIntent.putExtra(preference, result);
        msgIntent.putExtra(DATA_FIELD, data);
        context.sendBroadcast(msgIntent);
    }

    // Returns true if less than an hour has passed since pinRateLimitStartTime, otherwise clears the stored time
    public final boolean isPinRateLimitActive(String counter, long pinRateLimitStartTime) {
        // The window is 60 × 60 × 1000 = 3,600,000 ms. A start 30 minutes ago gives 1,800,000,
        // inside the window, so true. A start 61 minutes ago gives 3,660,000, so the counter's
        // stored time is reset and false is returned. A future start gives a negative difference
        // and also counts as active.
        if (System.currentTimeMillis() - pinRateLimitStartTime <= 60 * 60 * 1000) {
            return true;
        }

        // Resetting writes 0 for the counter and, when the commit succeeds, also sets the shared
        // pinRateLimitTime cache to 0, so later checks fall straight through to false.
        savePinRateLimitTime(counter, 0);
        return false;
    }

    public final void setDefaultWrsUri(String wrsUri) {
        // Synchronous write of the URI; the defaultWrsUri cache is not touched here, so
        // getDefaultWrsURI keeps returning any value it already cached.
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(DEFAULT_WRS_URI, wrsUri);
        edit.commit();
    }

    public final boolean savePinRateLimitTime(String counter, long time) {

        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Key is the rate-limit prefix followed by the counter, holding epoch millis or 0.
        edit.putLong(IS_PIN_RATE_LIMITED + counter, time);

        // The cache changes only after commit returns true, so a failed write leaves both storage
        // and cache as they were, and the false result reports it.
        if (edit.commit()) {
            pinRateLimitTime = time;
            return true;
        }

        return false;
    }

    /**
     * Check if the autocapture logins is enabled
     *
     * @param counter
     * @return <code>true</code> if autocapture logins is enabled. <code>false
     *             </code> otherwise
     */
    public boolean isAutoCaptureLogin(String counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to enabled when this counter has no stored value.
        return pref.getBoolean(AUTO_CAPTURE_LOGIN + counter, DEFAULT_AUTO_CAPTURE_LOGIN_ENABLE);
    }

    /**
     * Set the autocapture logins enabled
     */
    public void setAutoCaptureLogin(String counter, boolean autoCapLogin) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(AUTO_CAPTURE_LOGIN + counter, autoCapLogin);
        edit.commit();
    }

    /**
     * Delete the key in preference
     *
     * @param key
     */
    public void deleteKeysInPreference(String key) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Removes the key from the PREFS_NAME file only. Instance caches and the PREFERENCE file
        // are untouched, so a cached setting such as the home page is still returned after its key
        // is removed here.
        edit.remove(key);
        edit.commit();
    }

    /**
     * Get allow screenshots
     *
     * @return <code>true</code> if screenshots are allowed. <code>false</code>
     * otherwise
     */
    public boolean getAllowScreenshots() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Screenshots count as not allowed until setAllowScreenshots stores true.
        return pref.getBoolean(ALLOW_SCREENSHOTS, false);
    }

    /**
     * Set allow screenshots
     */
    public void setAllowScreenshots(boolean allowed) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(ALLOW_SCREENSHOTS, allowed);
        edit.commit();
    }

    /**
     * Gets the application autofill set flag
     */
    public boolean getAppAutofillService() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true until setAppAutofillService stores a value.
        return pref.getBoolean(APP_AUTOFILL_SERVICE, true);
    }

    /**
     * Stores the application autofill set flag
     */
    public void setAppAutofillService(boolean flag) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(APP_AUTOFILL_SERVICE, flag);
        edit.commit();
    }
    /**
     * Returns -1 when no pause time was stored, which lets callers tell never set from a real
     * timestamp.
     */
    public long getAppBackgroundStartTime() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getLong(APP_PAUSE_START_TIME, -1);
    }
    public void setAppBackgroundStartTime(long time) {
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // getAppBackgroundStartTime in this process sees the new time immediately.
        sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(APP_PAUSE_START_TIME, time)
                .apply();
    }
    public int getAppHistoryVersionCode() {
        // Reads the app-level history code from the PREFERENCE file; isAppUpgraded compares it
        // with the installed version code and setAppHistoryVersionCode writes it.
        return PreferenceUtils.getInt(sContext, PREFERENCE, IDIENTITY_SAFE_APP_VERSION_CODE);
    }

    /**
     * Reads the counter-free versionCode key; isUserUpgradeFrom2_5OrOlderBuild falls back to it
     * when the counter has no history, and treats 0 as nothing recorded.
     */
    public int getAppHistoryVersionCodeFor2_5OrOlderBuild() {
        // Version code stored under the key used by 2.5 and older builds
        return PreferenceUtils.getInt(sContext, PREFERENCE, IDIENTITY_SAFE_VERSION_CODE);
    }

    public int getAppLaunchCount() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // -1 marks a launch count that was never stored, so a caller can tell that apart from a
        // stored 0.
        return pref.getInt(APP_LAUNCH_COUNT, -1);
    }

    public int getAppLaunchCountAppAutoFill() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Reads the accessibility launch-count key, the same key setAppLaunchCountAppAutoFill
        // writes.
        return pref.getInt(APP_LAUNCH_COUNT_AFTER_INSTALL_ACCESSIBILITTY, 0);
    }

    public int getAppLaunchCountAutoFillService() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Autofill launch count, 0 until setAppLaunchCountAutoFillService stores one.
        return pref.getInt(APP_LAUNCH_COUNT_AFTER_INSTALL_AUTOFILL, 0);
    }

    public int getAppUnlockCount() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Counter-free unlock count for the widget tour, separate from the per-counter count in
        // getAppUnlockCountBasedOnNA.
        return pref.getInt(APP_UNLOCK_COUNT_TO_SHOW_WIDGET_TOUR, 0);
    }

    public int getAppUnlockCountAutoFillService() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getInt(APP_UNLOCK_COUNT_AFTER_INSTALL_AUTOFILL_SERVICE, 0);
    }

    public int getAppUnlockCountBasedOnNA(String counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Per-counter unlock count, 0 for a counter never written by setAppUnlockCountBasedOnNA.
        return pref.getInt(APP_UNLOCK_COUNT + counter, 0);
    }

    public boolean getAppUpdated() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(APP_UPDATED, false);
    }

    public boolean getAppautofill() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true until setAppAutofill stores a value.
        return pref.getBoolean(APP_AUTOFILL, true);
    }

    /**
     * Gets the autologout timeout
     */
    public int getAutoLogoutTime(String counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to AUTO_LOGOUT_DEFAULT_TIMEOUT for a counter with no stored timeout;
        // setAutoLogoutTime takes the timeout first and the counter second.
        return pref.getInt(AUTO_LOGOUT + counter, AUTO_LOGOUT_DEFAULT_TIMEOUT);
    }

    /**
     * Stores the autologout timeout
     */
    public void setAutoLogoutTime(int timeout, String counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(AUTO_LOGOUT + counter, timeout);
        edit.commit();
    }

    /**
     * Gets the default credit card option set flag
     */
    public String getCCAction() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns null when no credit card action has been stored, so callers must handle null.
        return pref.getString(CC_ACTION, null);
    }

    /**
     * Stores the default credit card option set flag
     */
    public void setCCAction(String flag) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(CC_ACTION, flag);
        edit.commit();
    }

    public boolean getChromeAppUpdated() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true until setChromeAppUpdated stores a value.
        return pref.getBoolean(CHROME_AUTOFILL_UPDATE, true);
    }

    public int getClearClipBoardTime(String counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to CLEAR_CLIPBOARD_DEFAULT_TIMEOUT, 300, for a counter with no stored time.
        return pref.getInt(CLEAR_CLIPBOARD + counter, CLEAR_CLIPBOARD_DEFAULT_TIMEOUT);
    }

    /**
     * Stores the clipboard timeout
     */
    public void setClearClipBoardTime(int time, String counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(CLEAR_CLIPBOARD + counter, time);
        edit.commit();
    }

    /**
     * Get string value for key
     *
     * @param key
     * @param defaultValue
     * @return string value
     */
    public String getConfigValue(String key, String defaultValue) {
        String value = null;
        try {
            // loadDefaultProperties caches its result, so only the first call in the process reads
            // a file.
            Properties properties = loadDefaultProperties();
            String property = properties.getProperty(key);
            // Hands the key, the looked-up value (null when the property is absent) and the
            // preferences file name to Utils.setPreference before the value is kept.
            Utils.setPreference(key, property, PREFS_NAME);
            value = property;
        } catch (Exception e) {
        }
        // Any exception, whether from loading or from Utils.setPreference, leaves value null, so
        // the caller's default comes back. Example: a key absent from the properties gives null,
        // and getConfigValue(key, "x") returns "x".
        return value != null ? value : defaultValue;
    }

    /**
     * Retrieves the current major code
     */
    public int getCurrentMajorVersionCode() {
        // Stays 0 unless the version name parses, so every failure path returns 0.
        int majorcode = 0;
        try {
            PackageManager manager = sContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(sContext.getPackageName(), 0);
            // The regex [.] matches a literal dot rather than any character. Example: "4.12.3"
            // splits into 4, 12 and 3, giving 4. A missing package, a null versionName or a piece
            // like "4beta" throws, is caught, and leaves 0.
            String[] versionCodes = info.versionName.split("[.]");
            if (null != versionCodes && versionCodes.length > 0) {
                majorcode = Integer.parseInt(versionCodes[0]);
            }
        } catch (Exception e) {
        }
        return majorcode;
    }

    /**
     * Retrieves the current minor code
     */
    public int getCurrentMinorCode() {
        int minorCode = 0;
        try {
            PackageManager manager = sContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(sContext.getPackageName(), 0);
            // Second piece of the version name. Example: "4.12.3" gives 12; a name with no dot,
            // such as "4", splits into one piece and leaves 0.
            String[] versionCodes = info.versionName.split("[.]");
            if (null != versionCodes && versionCodes.length > 1) {
                minorCode = Integer.parseInt(versionCodes[1]);
            }
        } catch (Exception e) {
        }
        return minorCode;
    }

    /**
     * Reads a string under any caller-chosen key in PREFS_NAME, or null when absent;
     * setCurrentState writes the counterpart.
     */
    public String getCurrentState(String preferenceName) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getString(preferenceName, null);
    }

    public int getCurrentVersionCode() {
        int currentVersionCode = 0;
        try {
            PackageInfo currentPackageInfo = sContext.getPackageManager()
                    .getPackageInfo(sContext.getPackageName(), 0);
            // Integer build number from the package info, left at 0 when the package lookup fails;
            // isAppUpgraded, isUserAlreadyUpgraded and both history setters use this value.
            currentVersionCode = currentPackageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
        }
        return currentVersionCode;
    }

    public String getDefaultWrsURI() {
        // A cached value wins; the storage read and the properties fallback run only while the
        // field is null.
        if (defaultWrsUri != null) {
            return defaultWrsUri;
        }

        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as an empty string, which sends the method to the properties
        // fallback below.
        defaultWrsUri = pref.getString(DEFAULT_WRS_URI, "");
        if (defaultWrsUri.length() == 0) {
            // Falls back to the DEFAULT_WRS_URI property and stores it so later runs find it in
            // storage. If the property is absent the field becomes null, storing null removes the
            // key, and the next call repeats this lookup.
            Properties prop = loadDefaultProperties();
            defaultWrsUri = prop.getProperty(DEFAULT_WRS_URI);
            setDefaultWrsUri(defaultWrsUri);
        }
        return defaultWrsUri;
    }

    public int getDeviceType() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 2 equals DEVICE_TYPE_UNKNOWN, so an unset device type makes isDeviceTypeUnknown true and
        // both other checks false.
        return pref.getInt(DEVICE_TYPE, 2);
    }

    public boolean getDontAskAutofill() {
        SharedPreferences pref = sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false until setDontAskAutofill stores a value.
        return pref.getBoolean(AUTOFILL_DONT_ASK_AGAIN, false);
    }

    public boolean getDontAskVisibility() {
        SharedPreferences pref = sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(DONTASK_AGAIN_VISIBILITY, false);
    }

    public boolean getEnableDebugLog() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Debug log sending is off until setEnableDebugLog stores true.
        return pref.getBoolean(SEND_DEBUG_LOG, false);
    }

    /**
     * Get the encode to use. Utf-8 is default encode type
     */
    public String getEncode() {
        // Once set by the first read or by a successful setEncode, the cached encoding is returned
        // without touching storage.
        if (null != this.encode) {
            return this.encode;
        }

        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Caches whatever is read, the stored name or the default, so later calls skip storage.
        this.encode = pref.getString(ENCODE, DEFAULT_ENCODE);
        return this.encode;
    }

    public String getEncryptedPIN(String key) {
        String encryptedPin = null;
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The caller chooses the key and pairs it with setEncryptedPIN; returns null when nothing
        // is stored under it.
        encryptedPin = pref.getString(key, null);
        return encryptedPin;
    }

    public String getEncryptionIV(String key) {
        String currentState = null;
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Same lookup as getEncryptedPIN under another caller-chosen key, paired with
        // setEncryptionIV; null when absent.
        currentState = pref.getString(key, null);
        return currentState;
    }

    public boolean getFeedbackFlag() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(FEEDBACK_FLAG, false);
    }

    public int getFingerprintAuthFailedCount() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Failure count kept by setFingerprintAuthFailedCount, 0 when never stored.
        return pref.getInt(FINGERPRINT_FAILED_COUNT, 0);
    }

    public boolean getFingerprintTourNoThanksAndShown() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(FINGERPRINT_TOUR_NO_THANKS, false);
    }

    /**
     * Retrieves the history major code
     */
    public int getHistoryMajorVersionCode() {
        int lastVersionCode = 0;
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns 0 when no major code was recorded by recordCurrentMajorVersionCode.
        lastVersionCode = pref.getInt(IDIENTITY_SAFE_MAJOR_VERSION_CODE, 0);
        return lastVersionCode;
    }

    /**
     * Retrieves the history minor code
     */
    public int getHistoryMinorCode() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns 0 when no minor code was recorded by recordCurrentMinorCode.
        return pref.getInt(IDIENTITY_SAFE_MINOR_VERSION_CODE, 0);
    }

    public int getHistoryVersionCode(String counter) {
        // Counter-specific history code in the PREFERENCE file, written by setHistoryVersionCode
        // and compared by the upgrade checks.
        return PreferenceUtils.getInt(sContext, PREFERENCE, IDIENTITY_SAFE_VERSION_CODE + counter);
    }

    public String getHomePage() {
        // Cached page wins; storage is read only while the field is null.
        if (homePage != null) {
            return homePage;
        }

        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Caches the stored page or the default, so later calls skip storage until setHomePage
        // commits a new one.
        this.homePage = pref.getString(HOME_PAGE, DEFAULT_HOME_PAGE);
        return this.homePage;
    }

    /**
     * Get initial delay
     */
    public int getInitialDelay() {
        // Stored delay, or 24 when nothing is stored under its key.
        return (getValue(INITIAL_DELAY, DEFAULT_INITIAL_DELAY));
    }

    /**
     * Gets the flag stored under the given key
     */
    public boolean getIsFromVault(String key) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Reads a flag under any caller-chosen key, false when absent; setIsFromVault writes the
        // counterpart.
        return pref.getBoolean(key, false);
    }

    public int getLaunchCountOfResetUI(String counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The counter string is the whole key, not a suffix. setTimeToShowResetPwdRecommendationUI
        // also uses a caller string as its whole key but stores a long, so the two must not share
        // a key: reading a value of another type throws ClassCastException.
        return pref.getInt(counter, 0);
    }

    public String getLocalNA() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns null until setLocalNA stores a value.
        return pref.getString(LOCAL_NA, null);
    }

    public boolean getLocationEnable() {

        if (locationEnable != null) {
            return locationEnable.booleanValue();
        }

        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Cached after the first read; afterwards only setLocationEnable and
        // setDefaultEnableLocation change what this returns.
        locationEnable = pref.getBoolean(LOCATION_ENABLE, DEFAULT_LOCATION_ENABLE);
        return locationEnable.booleanValue();
    }

    /**
     * Returns the log email
     */
    public DiagnosticsEmail getLogEmail() {
        // Builds a new DiagnosticsEmail on each call from the configured recipient, a subject
        // carrying the app version, and a body that appends system information to a resource text.
        DiagnosticsEmail email = new DiagnosticsEmail();
        // Goes through the singleton rather than this, which is the same object once getInstance
        // has run; a missing property leaves the recipient empty.
        String logEmailAddress = ConfigurationManager.getInstance().getConfigValue(
                SUPPORT_EMAIL_TO_SEND_DIAGNOSTICS_LOGS, "");
        // The version string from Utils.getVersion fills the single %s slot of the subject.
        String subject = String.format("SafeKeys (Android) %s Error Report",
                Utils.getVersion(sContext, null));

        // Blank lines separate the localized text from the system information returned by
        // CrashDump.getSystemInfo.
        String logEmailBody = sContext.getResources().getString(R.string.send_log_body)
                + " \n \n \n \n \n" + CrashDump.getSystemInfo(sContext);

        // Only the file name is passed on; no file is opened or checked here.
        String logFileName = DIAGNOSTICS_LOG_FILE_NAME;

        email.setLogFileName(logFileName);
        email.setBody(logEmailBody);
        email.setRecipient(logEmailAddress);
        email.setSubject(subject);
        return email;
    }

    public boolean getLoggingPreference() {
        // The cached flag wins; storage is read only while the field is null.
        if (null != loggingPreference) {
            return loggingPreference;
        }

        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Caches the stored flag or false; later calls return it until setLoggingPreference
        // commits a change.
        loggingPreference = pref.getBoolean(ENABLE_LOGGING, DEFAULT_LOGGING_PREFERENCE);
        return this.loggingPreference;
    }

    public String getNKSMid() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns null until setNKSMid stores a value.
        return pref.getString(NKS_MID, null);
    }

    public boolean getNeedToCallEntryActivity() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Both entry-activity flags default to false until their setters store true.
        return pref.getBoolean(NEED_TO_CALL_ENTRY_ACTIVITY, false);
    }

    public boolean getNeedToCallEntryActivityForAutofill() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(NEED_TO_CALL_ENTRY_ACTIVITY_FOR_AUTOFILL, false);
    }

    public boolean getNeedToShowToastForAutofill() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so the toast is shown until setNeedToShowToastForAutofill stores
        // false.
        return pref.getBoolean(SHOW_AUTOFILL_SERVICE_CONNECTED_TOAST, true);
    }

    public boolean getNeverShowRateDialog() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The rate dialog stays allowed until setNeverShowRateDialog stores true.
        return pref.getBoolean(NEVER_SHOW_RATE_APP_DIALOG, false);
    }

    /**
     * Get no of backup files
     */
    public int getNoOfBackupFiles() {
        // Stored count, or 3 when nothing is stored under its key.
        return (getValue(NO_OF_BACKUP_FILES, DEFAULT_NO_OF_BACKUP_FILES));
    }

    public int getOpenAppCountAfterInstallAccessibility() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Reads the accessibility unlock-count key that setOpenAppCountAfterInstallAccessibility
        // writes.
        return pref.getInt(APP_UNLOCK_COUNT_AFTER_INSTALL_ACCESSIBILTY, 0);
    }

    public int getOxygenCall() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Count kept by setOxyegenCall, 0 when never stored.
        return pref.getInt(NO_OF_OXYGEN_CALL, 0);
    }

    public Object[] getPasswordGeneratorSettings(String counter) {
        // Five slots: [0] an Integer length, then Booleans for alpha [1], numbers [2], mixed case
        // [3] and special characters [4]. Example: a counter with nothing saved gives {20, true,
        // true, true, true}.
        Object[] result = new Object[5];
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int length = pref.getInt(PASSWORD_GENERATOR_PASSWORD_LENGTH + counter,
                DEFAULT_PASSWORD_LENGTH);
        boolean isAlphaAllowed = pref.getBoolean(PASSWORD_GENERATOR_ALPHA + counter,
                IS_PASSWORD_ALPHA);
        boolean isNumbersAllowed = pref.getBoolean(PASSWORD_GENERATOR_NUMBER + counter,
                IS_PASSWORD_NUMBER);
        boolean isMixedCaseAllowed = pref.getBoolean(PASSWORD_GENERATOR_MIXEDCASE + counter,
                IS_PASSWORD_MIXEDCASE);
        boolean isSpecialCharAllowed = pref.getBoolean(PASSWORD_GENERATOR_SPECIAL_CHAR + counter,
                IS_PASSWORD_SPECIALCHAR);

        // This order differs from the parameters of savePasswordGeneratorSettings, which take
        // special characters before mixed case, so callers must read by slot.
        result[0] = length;
        result[1] = isAlphaAllowed;
        result[2] = isNumbersAllowed;
        result[3] = isMixedCaseAllowed;
        result[4] = isSpecialCharAllowed;
        return result;
    }

    public int getPinStatus(String counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 2 equals PIN_UNINSTALLED, so isPinUnInstalled is true for a counter that was never given
        // a status.
        return pref.getInt(PIN + counter, 2);
    }


    public boolean getRatingLookup() {
        // The cached flag wins; afterwards only setRatingLookup and setDefaultRatingLookup change
        // it.
        if (ratingLookup != null) {
            return ratingLookup.booleanValue();
        }

        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        ratingLookup = pref.getBoolean(RATING_LOOKUP, DEFAULT_RATING_LOOKUP);
        return ratingLookup.booleanValue();
    }

    public boolean getRemoveExisitingPingDB() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true until setRemoveExisitingPingDB stores false.
        return pref.getBoolean(REMOVE_EXISTING_PING_DB, true);
    }

    public int getSSOCall() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Count kept by setSSOCall, 0 when never stored.
        return pref.getInt(NO_OF_SSO_CALL, 0);
    }

    public boolean getSafeSearchEnabled() {
        // The cached flag wins; afterwards only setSafeSearchEnabled and
        // setDefaultEnableSafeSearch change it.
        if (safeSearchEnabled != null) {
            return safeSearchEnabled.booleanValue();
        }

        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The default for an unset key depends on the configuration: embedded builds get true,
        // others false. Because the result is cached, later changes to that property do not affect
        // it.
        if (isBrowserEmbedded()) {
            safeSearchEnabled = pref.getBoolean(SAFE_SEARCH_ENABLE, DEFAULT_SAFE_SEARCH_ENABLE);
        } else {
            safeSearchEnabled = pref.getBoolean(SAFE_SEARCH_ENABLE, DEFAULT_SAFE_SEARCH_DISABLE);
        }

        return safeSearchEnabled;
    }

    /**
     * Get the seamless onboarded status
     *
     * @param header
     * @return seamless onboarded status
     */
    public boolean getSeamlessOnBoardedStatus(String header) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The header string is the whole key; false when nothing is stored under it.
        return pref.getBoolean(header, false);
    }

    /**
     * get sequential delay time
     */
    public int getSequentialDelay() {
        // Stored delay, or 72 when nothing is stored under its key.
        return (getValue(SEQUENTIAL_DELAY, DEFAULT_SEQUENTIAL_DELAY));
    }

    public int getSettingBroken() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Count kept by setSettingBroken, 0 when never stored.
        return pref.getInt(SETTING_BROKEN_COUNT, 0);
    }

    public boolean getShowToastOnAccessibilityServiceConnected() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so the toast is shown until
        // setShowToastOnAccessibilityServiceConnected stores false.
        return pref.getBoolean(SHOW_ACCESSIBILITY_SERVICE_CONNECTED_TOAST, true);
    }

    public boolean getSkipPrivateBrowsingMessage() {
        // The cached flag wins; afterwards only setSkipPrivateBrowsingMessage changes it.
        if (null != skipPrivateBrowsingMessage) {
            return skipPrivateBrowsingMessage;
        }

        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        skipPrivateBrowsingMessage = pref.getBoolean(SKIP_PRIVATE_BROWSING_MESSAGE, false);
        return this.skipPrivateBrowsingMessage;
    }

    public boolean getSpecialFeatureRateDialog() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Both special-feature dialog flags default to false until their setters store true.
        return pref.getBoolean(SPECIAL_FEATURE_RATE_APP_DIALOG, false);
    }

    public boolean getSpecialFeaturedNeverRateDialog() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(NEVER_SHOW_SPECIAL_FEATURE_RATE_APP_DIALOG, false);
    }

    public Map<String, String> getSupportedCountryList() {
        if (null == mCountryMap) {
            // LinkedHashMap keeps the resource order for display. The loop runs over the names
            // array, so the codes array must be at least as long or an
            // ArrayIndexOutOfBoundsException is thrown; a repeated code keeps the last name.
            mCountryMap = new LinkedHashMap<String, String>();
            String[] countryCodes = sContext.getResources().getStringArray(R.array.country_code);
            String[] countryNames = sContext.getResources().getStringArray(R.array.country_names);

            for (int i = 0; i < countryNames.length; i++) {
                mCountryMap.put(countryCodes[i], countryNames[i]);
            }
        }

        // Every caller gets the same static map, so a change one caller makes to it is seen by all
        // later callers.
        return mCountryMap;
    }

    public List<String> getSupportedCreditCardFormatList() {
        if (null == mCreditCardType) {
            mCreditCardType = new ArrayList<String>();
            String[] result = sContext.getResources().getStringArray(R.array.card_type);
            // Copies the card_type resource into a mutable static list once; later calls return
            // that same list.
            Collections.addAll(mCreditCardType, result);
        }

        return mCreditCardType;
    }

    public Map<String, String> getSupportedRegionalFormatList() {
        if (null == mRegionalFormatMap) {
            // Same pairing as the country list but with format strings; the codes array must have
            // at least as many entries as country_format.
            mRegionalFormatMap = new LinkedHashMap<String, String>();
            String[] countryCodes = sContext.getResources().getStringArray(R.array.country_code);
            String[] countryFormats = sContext.getResources().getStringArray(R.array.country_format);

            for (int i = 0; i < countryFormats.length; i++) {
                mRegionalFormatMap.put(countryCodes[i], countryFormats[i]);
            }
        }

        return mRegionalFormatMap;
    }

    /**
     * Returns the time entry values for the given list
     */
    public int[] getTimeEntriesValues(TimeList field) {
        // Each TimeList constant maps to one resource array loaded on first use and then reused.
        // The trailing null is reached only for a constant without a case, and a null argument
        // throws NullPointerException at the switch.
        switch (field) {
            case PIN:
                if (null == mPinTimeArray) {
                    mPinTimeArray = sContext.getResources().getIntArray(
                            R.array.pin_option_entries_values);
                }

                return mPinTimeArray;
            case CLIPBOARD:
                if (null == mClearClipboardTimeArray) {
                    mClearClipboardTimeArray = sContext.getResources().getIntArray(
                            R.array.clipboard_entries_values);
                }

                return mClearClipboardTimeArray;
        }
        return null;
    }

    public String[] getTimeLongEntries(TimeList field) {
        switch (field) {
            case PIN:
                if (null == mPinTimeLongArray) {
                    // Long labels for the PIN list come from pin_option_entries, while the
                    // clipboard list uses clipboard_entries_long.
                    mPinTimeLongArray = sContext.getResources().getStringArray(
                            R.array.pin_option_entries);
                }

                return mPinTimeLongArray;
            case CLIPBOARD:
                if (null == mClearClipboardTimeLongArray) {
                    mClearClipboardTimeLongArray = sContext.getResources().getStringArray(
                            R.array.clipboard_entries_long);
                }

                return mClearClipboardTimeLongArray;
        }
        return null;
    }

    public String[] getTimeShortEntries(TimeList field) {
        switch (field) {
            case PIN:
                // Short labels, cached separately from the long labels and from the values.
                if (null == mPinTimeShortArray) {
                    mPinTimeShortArray = sContext.getResources().getStringArray(
                            R.array.pin_option_entries_short);
                }
                return mPinTimeShortArray;
            case CLIPBOARD:
                if (null == mClearClipboardTimeShortArray) {
                    mClearClipboardTimeShortArray = sContext.getResources().getStringArray(
                            R.array.clipboard_entries_short);
                }

                return mClearClipboardTimeShortArray;
        }
        return null;
    }

    public long getTimeToShowResetPwdRecommendationUI(String counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The caller string is the whole key; -1 means no time was stored.
        return pref.getLong(counter, -1);
    }

    public List<String> getTitleList() {
        if (null == mTitleList) {
            mTitleList = new ArrayList<String>();
            // Copies the title_list resource into a mutable static list once; later calls return
            // that same list.
            String[] result = sContext.getResources().getStringArray(R.array.title_list);
            Collections.addAll(mTitleList, result);
        }

        return mTitleList;
    }

    public boolean getTourPageShownAccessibility() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(TOUR_PAGE_SHOWN_ACCESSIBILITY, false);
    }

    public boolean getTourPageShownAutofill() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(TOUR_PAGE_SHOWN_AUTOFILL, false);
    }

    /**
     * Returns the value of params
     */
    public int getValue(String key, int defaultValue) {
        // Reads an int under any caller-chosen key, or the caller's default; the delay and backup
        // getters go through here.
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getInt(key, defaultValue);
    }

    public boolean getWillDoThisLaterAccessibilty() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Both later-reminder flags default to true until their setters store false.
        return pref.getBoolean(ACCESSIBILITY_WILL_DO_THIS_LATER, true);
    }

    public boolean getWillDoThisLaterAutofill() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(AUTOFILL_WILL_DO_THIS_LATER, true);
    }

    public boolean isAppNameChangeTourPageShown() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(APP_NAME_CHANGE_TOUR, false);
    }

    public boolean isAppUpgraded() {
        // True only when the installed version code is strictly greater than the recorded one.
        // Example: recorded 300 and installed 310 give true; equal codes give false, which is what
        // setAppHistoryVersionCode produces.
        return getCurrentVersionCode() > getAppHistoryVersionCode();
    }

    public boolean isAutoFillIntentAvailable() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(AUTOFILL_INTENT_AVAILABILITY, false);
    }

    /**
     * Check if browser is embedded app or not
     */
    public boolean isBrowserEmbedded() {
        // Boolean.valueOf gives true only for a case-insensitive "true"; null or any other text,
        // including a missing property, means not embedded.
        return Boolean.valueOf(ConfigurationManager.getInstance().getConfigValue(IS_EMBEDDED_APP, null));
    }
    public boolean isDebugMode() {
        // Uses "false" as the fallback, so a missing property and any value but a case-insensitive
        // true both give false.
        return Boolean.parseBoolean(ConfigurationManager.getInstance().getConfigValue(IS_DEBUG_MODE, "false"));
    }
    public boolean isDeepLinkHonoured() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(IS_DEEP_LINKING_APP_NOT_INSTALLED_STATE_HONOURED, false);
    }

    public boolean isDeviceTypePhone() {
        // Each device-type check compares the stored int with one constant, so at most one of the
        // three is true.
        return (getDeviceType() == DEVICE_TYPE_PHONE);
    }

    public boolean isDeviceTypeTablet() {
        return (getDeviceType() == DEVICE_TYPE_TABLET);
    }

    public boolean isDeviceTypeUnknown() {
        return (getDeviceType() == DEVICE_TYPE_UNKNOWN);
    }

    public boolean isFirstAuthenticate(String counter) {
        // Reads through the preferences field, which points at the same PREFS_NAME file; a counter
        // with no stored flag counts as a first authentication.
        return preferences.getBoolean(FIRST_AUTH + counter, true);
    }

    public boolean isFirstOpenWebbrowser() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // One-shot flag: the first call stores false and returns true, and every later call
        // returns false. The commit is synchronous, so the flag is on disk before true is
        // returned.
        if (pref.getBoolean(FIRST_OPEN_WEBBROWSER, true)) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean(FIRST_OPEN_WEBBROWSER, false);
            edit.commit();
            return true;
        }
        return false;
    }

    public boolean isFirstTutorialScreen(String counter, String flow) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The key joins the prefix, then the flow, then the counter. Example: flow "a" and counter
        // "b" read first_tutorial_screenab, which defaults to true.
        return pref.getBoolean(FIRST_TUTORIAL_SCREEN + flow + counter, true);
    }

    public boolean isImeAutofillPromotionShown() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(IME_AUTOFILL_PROMOTION_SHWON, false);
    }

    public boolean isLocalPinUsedForUpgradeUser() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(LOCAL_PIN_USED_FOR_UPGRADE_USER, false);
    }

    public boolean isNALoggedOutAfterUpgrade() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(APP_UPDATED_AFTER_UPGRADE, false);
    }

    public boolean isNewAccount(final String counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // contains makes a counter with no stored flag count as new; only an explicit
        // setNewAccount(false, counter) turns this false.
        if (pref.contains(IS_NEW_ACCOUNT + counter)) {
            return pref.getBoolean(IS_NEW_ACCOUNT + counter, DEFAULT_IS_NEW_ACCOUNT);
        }

        return true;
    }

    public boolean isOldUpgradeKeyExists() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The two legacy upgrade flags are only read here; no method in this class writes them.
        return pref.getBoolean(LOCAL_PIN_USED_FOR_UPGRADE_USER_DEPRECATED, false);
    }

    public boolean isOldUpgradeKeyV2Exists() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(LOCAL_PIN_USED_FOR_UPGRADE_USER_DEPRECATED_v2, false);
    }

    public boolean isPinInstalled(String counter) {
        // The three PIN checks each compare the stored status with one constant, so for a stored
        // value of 0, 1 or 2 exactly one of them is true.
        return getPinStatus(counter) == PIN_INSTALLED;
    }

    public boolean isPinNotInterested(String counter) {
        return getPinStatus(counter) == PIN_NOT_INTERESTED;
    }

    public boolean isPinRateLimited(String counter) {
        // First, check the cached version
        if (null != pinRateLimitTime) {
            // The cached time is not tied to the counter, so a time cached for one counter answers
            // for any other counter.
            return isPinRateLimitActive(counter, pinRateLimitTime);
        }

        // If not set, then get it from the storage and set it
        final SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as 0, which isPinRateLimitActive treats as expired, writing 0 back
        // for the counter.
        pinRateLimitTime = pref.getLong(IS_PIN_RATE_LIMITED + counter, DEFAULT_PIN_RATE_LIMITED);
        return isPinRateLimitActive(counter, pinRateLimitTime);
    }

    public boolean isPinUnInstalled(String counter) {
        return getPinStatus(counter) == PIN_UNINSTALLED;
    }

    public boolean isPullDownTutShown() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(PULL_DOWN_TUT_SHOWN, false);
    }

    public boolean isRandomizeKeypadEnable(String counter) {
        final SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Reads storage on every call; the field is refreshed but never consulted before the read.
        randomizeKeypadEnable = pref.getBoolean(RANDOMIZE_KEYPAD + counter,
                DEFAULT_RANDOMIZE_KEYPAD_ENABLE);
        return randomizeKeypadEnable;
    }

    public boolean isRemoteUnlockTourShown(String counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Counter first, then the tour suffix; false until setIsRemoteUnlockTourShown stores true.
        return pref.getBoolean(counter + REMOTE_UNLOCK_TOUR, false);
    }

    public boolean isResetPasswordBannerDue() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true until setResetPasswordBannerDueState stores false.
        return pref.getBoolean(RESET_PASSWORD_BANNER_DUE_STATE, true);
    }

    public boolean isShowRatingDialog() {
        // The cached flag wins; afterwards only setShowRatingDialog and setDefaultShowRatingDialog
        // change it.
        if (null != showRatingDialog) {
            return showRatingDialog.booleanValue();
        }

        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        showRatingDialog = pref.getBoolean(SHOW_RATING_DIALOG, DEFAULT_SHOW_RATING_DIALOG);
        return showRatingDialog.booleanValue();
    }

    public boolean isUserAlreadyUpgraded(String counter) {
        // Equality check: true only while the counter's recorded version code equals the installed
        // one, so any installed build change makes it false until setHistoryVersionCode runs
        // again.
        return getHistoryVersionCode(counter) == getCurrentVersionCode();
    }

    /**
     * Check if user is logged in using PIN or not
     */
    public boolean isUserLoggedInUsingPIN() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(IS_USER_LOGGED_IN_USING_PIN, false);
    }

    public boolean isUserUpgradeFrom2_5OrOlderBuild(String counter) {
        int historyVersionCode = getHistoryVersionCode(counter);
        // Example: a recorded 250 returns true and 300 returns false; a 0 sends the check to the
        // old counter-free key.
        if (historyVersionCode != 0) {
            // A version code was recorded for this counter; the user upgraded from 2.5 or older
            // if it is not above the 2.5 version code
            return getHistoryVersionCode(counter) <= IDSAFE_2_5_MIN_VERSION_CODE;
        } else {
            // Fall back to the version code stored under the old key; 0 means none was recorded
            if ((getAppHistoryVersionCodeFor2_5OrOlderBuild() == 0)
                    || (getAppHistoryVersionCodeFor2_5OrOlderBuild() > IDSAFE_2_5_MIN_VERSION_CODE)) {
                // Old-key trace: a stored 0 or anything above 289, such as 300, lands here.
                return false;
            } else {
                // Reached only for a nonzero old code not above 289, such as 150.
                return true;
            }
        }
    }

    public boolean isWelcomePageAlreadyShown() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The welcome page counts as not shown until setWelcomePageAlreadyShown stores true.
        return pref.getBoolean(IDIENTITY_WELCOME_PAGE, false);
    }

    public boolean isWidgetTourPageShown() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(WIDGET_TOUR_SHOWN, false);
    }

    /**
     * Load default properties
     *
     * @return properties
     */
    public Properties loadDefaultProperties() {
        // Returns the shared Properties if either loader already ran, even one that read a
        // different file or ended empty.
        if (properties != null) {
            return properties;
        }

        properties = new Properties();
        String fileName = "ids.properties";
        // Candidate override file at the root of external storage, formatted as
        // directory/ids.properties.
        String pathToSdcard = String.format("%s/%s", Environment.getExternalStorageDirectory(),
                fileName);
        File config = new File(pathToSdcard);
        InputStream inputStream = null;
        IOException exception = null;
        // The override is considered only when the custom_configuration string resource equals
        // true, ignoring case, and the file exists; otherwise the bundled asset is read.
        if (("true".equalsIgnoreCase(sContext.getString(R.string.custom_configuration))) &&
                config.exists()) {
            try {
                // A FileNotFoundException, a subclass of IOException, leaves inputStream null,
                // which sends the method to the asset fallback below.
                inputStream = new FileInputStream(config);
            } catch (IOException e) {
                // Fail to read file from sdcard, ignore
                exception = e;
            }

            if (null != exception) {
                exception = null;
            }
        }

        // Falls back to the bundled app_default.properties asset whenever no override stream was
        // opened.
        if (null == inputStream) {
            try {
                inputStream = sContext.getAssets().open("app_default.properties");
            } catch (IOException e) {
                // Default config could not be opened; properties stay empty
            }
        }

        // With no stream at all the empty Properties stays cached, so later calls do not retry
        // loading.
        if (null != inputStream) {
            try {
                // A read error is swallowed and the object keeps what it holds; the finally block
                // still closes the stream, whichever source it came from.
                properties.load(inputStream);
            } catch (IOException e) {
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return properties;
    }

    /**
     * Load properties
     *
     * @param fileName
     */
    public Properties loadProperties(String fileName) {
        // Shares the cache with loadDefaultProperties, so the fileName argument has no effect once
        // any properties have been loaded.
        if (properties != null) {
            return properties;
        }

        properties = new Properties();
        InputStream inputStream = null;
        try {
            // Opens the named asset; on failure the new empty Properties is kept and cached.
            inputStream = sContext.getAssets().open(fileName);
        } catch (IOException e) {
            // Asset could not be opened; properties stay empty
        }

        if (null != inputStream) {
            try {
                // Load errors are swallowed and the stream is closed in finally, as in
                // loadDefaultProperties.
                properties.load(inputStream);
            } catch (IOException e) {
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return properties;
    }

    /**
     * Stores the current major code
     */
    public void recordCurrentMajorVersionCode(int majorCode) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // getHistoryMajorVersionCode reads this value back; nothing here derives it from the
        // installed build.
        edit.putInt(IDIENTITY_SAFE_MAJOR_VERSION_CODE, majorCode);
        edit.commit();
    }

    /**
     * Stores the current minor code
     */
    public void recordCurrentMinorCode(int minorCode) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // getHistoryMinorCode reads this value back.
        edit.putInt(IDIENTITY_SAFE_MINOR_VERSION_CODE, minorCode);
        edit.commit();
    }

    /**
     * Save the password generator settings
     */
    public void savePasswordGeneratorSettings(String counter,
            int length,
            boolean isAlpha,
            boolean isNumber,
            boolean isSpecialChar,
            boolean isMixedCase) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // All five values go into one editor and one commit, so they are stored together or not at
        // all.
        edit.putInt(PASSWORD_GENERATOR_PASSWORD_LENGTH + counter, length);
        edit.putBoolean(PASSWORD_GENERATOR_ALPHA + counter, isAlpha);
        edit.putBoolean(PASSWORD_GENERATOR_NUMBER + counter, isNumber);
        edit.putBoolean(PASSWORD_GENERATOR_SPECIAL_CHAR + counter, isSpecialChar);
        edit.putBoolean(PASSWORD_GENERATOR_MIXEDCASE + counter, isMixedCase);
        edit.commit();
    }

    public void setAppAutofill(boolean auto) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(APP_AUTOFILL, auto);
        edit.commit();
    }

    public void setAppHistoryVersionCode() {
        // Records the installed version code, or 0 when the lookup fails, as the app-level
        // history; isAppUpgraded then returns false until a newer build is installed.
        PreferenceUtils.putInt(sContext, PREFERENCE, IDIENTITY_SAFE_APP_VERSION_CODE, getCurrentVersionCode());
    }

    public void setAppLaunchCount(int count) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Overwrites the launch count, after which getAppLaunchCount no longer returns -1.
        edit.putInt(APP_LAUNCH_COUNT, count);
        edit.commit();
    }

    public void setAppLaunchCountAppAutoFill(int counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Writes the accessibility launch-count key, the same key getAppLaunchCountAppAutoFill
        // reads.
        edit.putInt(APP_LAUNCH_COUNT_AFTER_INSTALL_ACCESSIBILITTY, counter);
        edit.commit();
    }

    public void setAppLaunchCountAutoFillService(int counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(APP_LAUNCH_COUNT_AFTER_INSTALL_AUTOFILL, counter);
        edit.commit();
    }

    public void setAppNameChangeTourPageShown(boolean flag) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(APP_NAME_CHANGE_TOUR, flag);
        edit.commit();
    }


    public void setAppUnlockCount(int count) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Counter-free unlock count read back by getAppUnlockCount.
        edit.putInt(APP_UNLOCK_COUNT_TO_SHOW_WIDGET_TOUR, count);
        edit.commit();
    }

    public void setAppUnlockCountAutoFillService(int counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(APP_UNLOCK_COUNT_AFTER_INSTALL_AUTOFILL_SERVICE, counter);
        edit.commit();
    }

    public void setAppUnlockCountBasedOnNA(int count, String counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Count comes first and the counter second; the counter is appended to the unlock-count
        // prefix.
        edit.putInt(APP_UNLOCK_COUNT + counter, count);
        edit.commit();
    }

    public void setAppUpdated(boolean isUpdated) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(APP_UPDATED, isUpdated);
        edit.commit();
    }

    public void setAutoFillIntentAvailable(boolean isAutoFillIntentAvailable) {
        // apply is asynchronous; the new value is visible to isAutoFillIntentAvailable in this
        // process at once but reaches disk later.
        sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(AUTOFILL_INTENT_AVAILABILITY, isAutoFillIntentAvailable)
                .apply();
    }

    public void setChromeAppUpdated(boolean isUpdated) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(CHROME_AUTOFILL_UPDATE, isUpdated);
        edit.commit();
    }

    /**
     * Value first, key second, the reverse of most setters here; getCurrentState reads it back.
     */
    public void setCurrentState(String data, String preferenceName) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(preferenceName, data);
        edit.commit();
    }

    public void setDeepLinkHonoured(boolean showAppNotInstalltMesage) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(IS_DEEP_LINKING_APP_NOT_INSTALLED_STATE_HONOURED,
                showAppNotInstalltMesage);
        edit.commit();
    }

    public boolean setDefaultEnableLocation() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Writes the default location flag; the cache follows only when the commit succeeds.
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(LOCATION_ENABLE, DEFAULT_LOCATION_ENABLE);

        if (edit.commit()) {
            locationEnable = DEFAULT_LOCATION_ENABLE;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Save the default safesearch settings
     */
    public boolean setDefaultEnableSafeSearch() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Always writes true, whatever isBrowserEmbedded says, so after a successful call
        // getSafeSearchEnabled returns true for every build.
        edit.putBoolean(SAFE_SEARCH_ENABLE, DEFAULT_SAFE_SEARCH_ENABLE);

        if (edit.commit()) {
            safeSearchEnabled = DEFAULT_SAFE_SEARCH_ENABLE;
            return true;
        } else {
            return false;
        }
    }

    public boolean setDefaultLoggingPreference() {
        // Goes through setLoggingPreference so LoggingController is switched off along with the
        // stored flag.
        return setLoggingPreference(DEFAULT_LOGGING_PREFERENCE);
    }

    public boolean setDefaultRatingLookup() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Writes true and updates the cache only after a successful commit.
        edit.putBoolean(RATING_LOOKUP, DEFAULT_RATING_LOOKUP);

        if (edit.commit()) {
            ratingLookup = DEFAULT_RATING_LOOKUP;
            return true;
        }

        return false;
    }

    public boolean setDefaultShowRatingDialog() {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Writes false and updates the cache only after a successful commit.
        edit.putBoolean(SHOW_RATING_DIALOG, DEFAULT_SHOW_RATING_DIALOG);

        if (edit.commit()) {
            showRatingDialog = DEFAULT_SHOW_RATING_DIALOG;
            return true;
        }

        return false;
    }

    /**
     * Stores the device type (phone / tablet)
     */
    public void setDeviceType(int deviceType) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Expected values are DEVICE_TYPE_PHONE, DEVICE_TYPE_TABLET and DEVICE_TYPE_UNKNOWN; any
        // other int is stored as is and makes all three isDeviceType checks false.
        edit.putInt(DEVICE_TYPE, deviceType);
        edit.commit();
    }

    public void setDontAskAutofill(boolean flag) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(AUTOFILL_DONT_ASK_AGAIN, flag);
        edit.commit();
    }

    public void setDontAskVisibility(boolean flag) {
        SharedPreferences pref = sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(DONTASK_AGAIN_VISIBILITY, flag);
        edit.commit();
    }

    public void setEnableDebugLog(boolean enableLog) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(SEND_DEBUG_LOG, enableLog);
        edit.commit();
    }

    /**
     * Save the encode
     */
    public boolean setEncode(String encode) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(ENCODE, encode);

        // The cache follows only a successful commit, so getEncode never returns a value that
        // failed to persist.
        if (edit.commit()) {
            this.encode = encode;
            return true;
        } else {
            return false;
        }
    }

    public void setEncryptedPIN(String encryptedPin, String key) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Value first, then the caller-chosen key that getEncryptedPIN reads.
        edit.putString(key, encryptedPin);
        edit.commit();

    }

    public void setEncryptionIV(String iv, String key) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Value first, then the caller-chosen key that getEncryptionIV reads.
        edit.putString(key, iv);
        edit.commit();
    }

    public void setFeedbackFlag(boolean isFeedbackSubmit) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(FEEDBACK_FLAG, isFeedbackSubmit);
        edit.commit();
    }

    public void setFingerprintAuthFailedCount(int counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(FINGERPRINT_FAILED_COUNT, counter);
        edit.commit();
    }

    public void setFingerprintTourNoThanksAndShown(boolean tourShown) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(FINGERPRINT_TOUR_NO_THANKS, tourShown);
        edit.commit();
    }

    public void setFirstAuthenticated(boolean isFirst, String counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Value first, then the counter; isFirstAuthenticate reads the same key through the
        // preferences field.
        edit.putBoolean(FIRST_AUTH + counter, isFirst);
        edit.commit();
    }

    public void setFirstTutorialScreen(boolean isFirstTimeTutorial, String counter, String flow) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Same key layout as isFirstTutorialScreen: prefix, then flow, then counter.
        edit.putBoolean(FIRST_TUTORIAL_SCREEN + flow + counter, isFirstTimeTutorial);
        edit.commit();
    }

    /**
     * Save the current version code as the history version code
     */
    public void setHistoryVersionCode(String counter) {
        // Stores the installed version code under versionCode plus the counter;
        // isUserAlreadyUpgraded is then true for that counter until the build changes.
        PreferenceUtils.putInt(sContext, PREFERENCE, IDIENTITY_SAFE_VERSION_CODE + counter, getCurrentVersionCode());
    }

    /**
     * Save the home page
     */
    public boolean setHomePage(String homePage) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(HOME_PAGE, homePage);

        // The cache follows only a successful commit, so getHomePage matches what is stored.
        if (edit.commit()) {
            this.homePage = homePage;
            return true;
        } else {
            return false;
        }
    }

    public void setImeAutofillPromotionShown(boolean promotionShown) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(IME_AUTOFILL_PROMOTION_SHWON, promotionShown);
        edit.commit();
    }

    /**
     * Store the flag under the given key
     */
    public void setIsFromVault(Boolean isFromVault, String field) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // isFromVault is unboxed for putBoolean, so a null argument throws NullPointerException
        // before anything is written.
        edit.putBoolean(field, isFromVault);
        edit.commit();
    }

    public void setIsRemoteUnlockTourShown(String counter, boolean isFirstTimeTutorial) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Counter first, then the tour suffix, matching isRemoteUnlockTourShown.
        edit.putBoolean(counter + REMOTE_UNLOCK_TOUR, isFirstTimeTutorial);
        edit.commit();
    }

    public void setLaunchCountOfResetUI(int count, String counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // The counter string is the whole key; see getLaunchCountOfResetUI about keeping it apart
        // from the long-valued reset key.
        edit.putInt(counter, count);
        edit.commit();
    }

    public void setLocalNA(String localNA) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(LOCAL_NA, localNA);
        edit.commit();
    }

    public void setLocalPinUsedForUpgradeUser(boolean value) {
        // apply is asynchronous; isLocalPinUsedForUpgradeUser in this process sees the value at
        // once.
        sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(LOCAL_PIN_USED_FOR_UPGRADE_USER, value)
                .apply();
    }

    /**
     * Set the current location enable flag
     */
    public boolean setLocationEnable(boolean isEnable) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(LOCATION_ENABLE, isEnable);

        // The cache follows only a successful commit; a false return leaves getLocationEnable
        // unchanged.
        if (edit.commit()) {
            locationEnable = isEnable;
            return true;
        } else {
            return false;
        }
    }

    public boolean setLoggingPreference(boolean enable) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(ENABLE_LOGGING, enable);

        // The stored flag, the cache and LoggingController change together and only after the
        // write succeeds; on failure none of them change.
        if (edit.commit()) {
            loggingPreference = enable;
            LoggingController.setLoggingEnabled(enable);
            return true;
        } else {
            return false;
        }
    }

    public void setNALoggedOutAfterUpgrade(boolean isUpdated) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(APP_UPDATED_AFTER_UPGRADE, isUpdated);
        edit.commit();
    }

    public void setNKSMid(String nksMid) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(NKS_MID, nksMid);
        edit.commit();
    }

    public void setNeedToCallEntryActivity(boolean isNedToCallEntry) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(NEED_TO_CALL_ENTRY_ACTIVITY, isNedToCallEntry);
        edit.commit();
    }

    public void setNeedToCallEntryActivityForAutofill(boolean isNedToCallEntry) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(NEED_TO_CALL_ENTRY_ACTIVITY_FOR_AUTOFILL, isNedToCallEntry);
        edit.commit();
    }

    public void setNeedToShowToastForAutofill(boolean isNeedToShowToast) {
        SharedPreferences pref = sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(SHOW_AUTOFILL_SERVICE_CONNECTED_TOAST, isNeedToShowToast);
        edit.commit();
    }

    public void setNeverShowRateDialog(boolean neverShowRateDialog) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(NEVER_SHOW_RATE_APP_DIALOG, neverShowRateDialog);
        edit.commit();
    }

    public void setNewAccount(boolean isNewAccount, String counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Once written, isNewAccount returns this value instead of its absent-key true.
        edit.putBoolean(IS_NEW_ACCOUNT + counter, isNewAccount);
        edit.commit();
    }

    public void setOpenAppCountAfterInstallAccessibility(int counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(APP_UNLOCK_COUNT_AFTER_INSTALL_ACCESSIBILTY, counter);
        edit.commit();
    }

    public void setOxyegenCall(int count) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(NO_OF_OXYGEN_CALL, count);
        edit.commit();
    }

    public void setPin(int pinStatus, String counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // pinStatus is expected to be PIN_INSTALLED, PIN_NOT_INTERESTED or PIN_UNINSTALLED, the
        // values the isPin checks compare against.
        edit.putInt(PIN + counter, pinStatus);
        edit.commit();
    }

    public boolean setPinIsRateLimited(String counter) {
        // If already set, then return false, only the first call of setPinIsRateLimited should be
        // responded with true
        if (isPinRateLimited(counter)) {
            return false;
        }

        // The start is now in epoch millis, so the limit lasts one hour from this moment; a false
        // result from here means the commit failed.
        long currentTime = System.currentTimeMillis();
        return savePinRateLimitTime(counter, currentTime);
    }

    public void setPullDownTutShown(boolean tourPageShown) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(PULL_DOWN_TUT_SHOWN, tourPageShown);
        edit.commit();
    }

    public void setRandomizeKeypadEnable(boolean isEnable, String counter) {
        final SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(RANDOMIZE_KEYPAD + counter, isEnable);
        edit.commit();
    }

    public boolean setRatingLookup(boolean enable) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(RATING_LOOKUP, enable);

        // The cache follows only a successful commit.
        if (edit.commit()) {
            ratingLookup = enable;
            return true;
        }

        return false;
    }

    public void setRemoveExisitingPingDB(boolean remove) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(REMOVE_EXISTING_PING_DB, remove);
        edit.commit();
    }

    public void setResetPasswordBannerDueState(boolean isBannerDue) {
        // apply is asynchronous; isResetPasswordBannerDue in this process sees the value at once.
        sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(RESET_PASSWORD_BANNER_DUE_STATE, isBannerDue)
                .apply();
    }

    public void setSSOCall(int count) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(NO_OF_SSO_CALL, count);
        edit.commit();
    }

    /**
     * Enable the safesearch settings
     */
    public boolean setSafeSearchEnabled(boolean isEnable) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(SAFE_SEARCH_ENABLE, isEnable);

        // The cache follows only a successful commit, so a failed write leaves
        // getSafeSearchEnabled as it was.
        if (edit.commit()) {
            safeSearchEnabled = isEnable;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set the seamless onboarded status
     *
     * @param value seamless on-boarded status
     * @param header
     */
    public void setSeamlessOnBoardedStatus(boolean value, String header) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // The header string is the whole key, read back by getSeamlessOnBoardedStatus.
        edit.putBoolean(header, value);
        edit.commit();

    }

    public void setSettingBroken(int count) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(SETTING_BROKEN_COUNT, count);
        edit.commit();
    }

    public boolean setShowRatingDialog(boolean enable) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(SHOW_RATING_DIALOG, enable);

        // The cache follows only a successful commit.
        if (edit.commit()) {
            showRatingDialog = enable;
            return true;
        } else {
            return false;
        }
    }

    public void setShowToastOnAccessibilityServiceConnected(boolean isNeedToShowToast) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(SHOW_ACCESSIBILITY_SERVICE_CONNECTED_TOAST, isNeedToShowToast);
        edit.commit();
    }

    public boolean setSkipPrivateBrowsingMessage(boolean enable) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(SKIP_PRIVATE_BROWSING_MESSAGE, enable);

        // The cache follows only a successful commit.
        if (edit.commit()) {
            skipPrivateBrowsingMessage = enable;
            return true;
        }

        return false;
    }

    public void setSpecialFeatureNeverRateDialog(boolean neverShowRateDialog) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(NEVER_SHOW_SPECIAL_FEATURE_RATE_APP_DIALOG, neverShowRateDialog);
        edit.commit();
    }

    public void setSpecialFeatureRateDialog(boolean showRatingDialog) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(SPECIAL_FEATURE_RATE_APP_DIALOG, showRatingDialog);
        edit.commit();
    }

    public void setTimeToShowResetPwdRecommendationUI(Long countDownTime, String counter) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // countDownTime is unboxed for putLong, so null throws NullPointerException. The counter
        // string is the whole key, and the getter returns -1 when it is absent.
        edit.putLong(counter, countDownTime);
        edit.commit();
    }


    public void setTourPageShownAccessibility(boolean tourPageShown) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(TOUR_PAGE_SHOWN_ACCESSIBILITY, tourPageShown);
        edit.commit();
    }

    public void setTourPageShownAutofill(boolean tourPageShown) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(TOUR_PAGE_SHOWN_AUTOFILL, tourPageShown);
        edit.commit();
    }

    public void setUserLoggedInUsingPIN(boolean pin) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Counter-free flag read back by isUserLoggedInUsingPIN.
        edit.putBoolean(IS_USER_LOGGED_IN_USING_PIN, pin);
        edit.commit();
    }

    /**
     * Stores an int under a key the caller chooses, the counterpart of getValue.
     */
    public void setValue(String key, int value) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // The key is taken as is, so writing an int under a key that holds another type makes the
        // matching typed getter throw ClassCastException.
        edit.putInt(key, value);
        edit.commit();
    }

    /**
     * Stores welcome page option
     */
    public void setWelcomePageAlreadyShown(boolean shown) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // One flag for all counters, read back by isWelcomePageAlreadyShown.
        edit.putBoolean(IDIENTITY_WELCOME_PAGE, shown);
        edit.commit();
    }

    public void setWidgetTourPageShown(boolean widgetTourShown) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(WIDGET_TOUR_SHOWN, widgetTourShown);
        edit.commit();
    }

    public void setWillDoThisLaterAccessibilty(boolean flag) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(ACCESSIBILITY_WILL_DO_THIS_LATER, flag);
        edit.commit();
    }

    public void setWillDoThisLaterAutofill(boolean flag) {
        SharedPreferences pref = sContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(AUTOFILL_WILL_DO_THIS_LATER, flag);
        edit.commit();
    }

    /**
     * Selects which list getTimeEntriesValues, getTimeLongEntries and getTimeShortEntries load and
     * cache.
     */
    public enum TimeList {
        PIN, CLIPBOARD;

        public static TimeList[] getAll() {
            // Builds a new array on each call, in declaration order, so a caller may change it
            // without affecting others.
            return new TimeList[] { TimeList.PIN, TimeList.CLIPBOARD };
        }
    }
}
