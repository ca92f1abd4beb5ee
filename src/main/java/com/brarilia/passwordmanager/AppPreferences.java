/*
 * AppPreferences holds static accessors that read and write the app's settings and small pieces of
 * state through PrefsUtils, with one key string per setting. Each getter picks its own fallback:
 * either an explicit default passed to an OrDefault call, or whatever the plain PrefsUtils getter
 * gives for a missing key. A setting's default therefore lives only in its getter. Some values are
 * kept as JSON text; for example, saveDomains writes the domain set as an array string and
 * getDomains parses it back. resetPreferences writes defaults for, or removes, a broad group of
 * these keys, and also resets RateMeManager and UserStatsWorker state.
 */
package com.brarilia.passwordmanager;

import android.content.Context;
import android.util.Pair;

import app.crypto.keystore.CryptoHelper;
import app.rateme.RateMeManager;
import com.brarilia.passwordmanager.backend.models.Versions;
import com.brarilia.passwordmanager.data.models.RecordType;
import com.brarilia.passwordmanager.services.UserStatsWorker;

import prefs.PrefsUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class AppPreferences {
    /**
     * Equals 5 × 60 × 1000 = 300000 ms. consumeUnlockTime passes it as the default to
     * getLongOrDefault.
     */
    public static final Long FIVE_MINUTES_MS = Long.valueOf(TimeUnit.MINUTES.toMillis(5));

    /**
     * The caller supplies the fallback because resetPreferences removes this key instead of
     * writing false.
     */
    public static boolean isAccessibilityOn(Context context, boolean defaultValue) {
        return PrefsUtils.getBooleanOrDefault(context, "is_accessibility_on", defaultValue);
    }

    /**
     * Uses the plain getBoolean with no explicit default, so a missing key yields whatever
     * PrefsUtils returns when a value is absent.
     */
    public static boolean isBreachChecksEnabled(Context context) {
        return PrefsUtils.getBoolean(context, "pref_activate_breach_checks");
    }

    /**
     * The key string must match the one in setTapjackingCheckEnabled character for character, or
     * reads and writes would go to different entries. An absent key reads as false.
     */
    public static boolean isTapjackingCheckEnabled(Context context) {
        return PrefsUtils.getBooleanOrDefault(context, "pref_tapjaking_check", false);
    }

    /**
     * An absent key reads as true; resetPreferences also writes true here.
     */
    public static boolean isClearClipboardEnabled(Context context) {
        return PrefsUtils.getBooleanOrDefault(context, "clear_clipboard", true);
    }

    public static boolean isGcmRegistered(Context context) {
        return PrefsUtils.getBoolean(context, "is_gcm_registered");
    }

    public static boolean isFingerprintUnlockEnabled(Context context) {
        return PrefsUtils.getBoolean(context, "pref_fingerprint_unlock");
    }

    /**
     * Returns true only when the first-run flag is absent or false, and in that case writes true
     * before returning. Every later call on the same preference store therefore returns false.
     */
    public static boolean checkAndMarkFirstRun(Context context) {
        boolean firstRun = false;
        if (!PrefsUtils.getBooleanOrDefault(context, "pref_first_run_performed", false)) {
            firstRun = true;
        }
        if (firstRun) {
            PrefsUtils.putBoolean(context, "pref_first_run_performed", true);
        }
        return firstRun;
    }

    /**
     * Wraps the primitive result in a Boolean. An absent key gives false.
     */
    public static Boolean isLogoutInProgress(Context context) {
        return Boolean.valueOf(PrefsUtils.getBooleanOrDefault(context, "logout_in_progress", false));
    }

    public static boolean isMappingDomainWorkerScheduled(Context context) {
        return PrefsUtils.getBoolean(context, "mapping_domain_worker_scheduled");
    }

    /**
     * An absent key reads as true, matching the value resetPreferences writes.
     */
    public static boolean isPreventScreenshots(Context context) {
        return PrefsUtils.getBooleanOrDefault(context, "prevent_screenshots", true);
    }

    public static boolean isSetupComplete(Context context) {
        return PrefsUtils.getBooleanOrDefault(context, "setup_complete", false);
    }

    @Deprecated
    public static void setAppInstanceJson(Context context, String appInstanceJson) {
        PrefsUtils.putString(context, "prefs_app_instance_json", appInstanceJson);
    }

    public static void setDistinctId(Context context, String distinctId) {
        PrefsUtils.putString(context, "distinct_id", distinctId);
    }

    @Deprecated
    public static void setExpiresIn(Context context, Long expiresIn) {
        PrefsUtils.putLong(context, "expires_in", expiresIn);
    }

    public static void setFilesNeedToBeUploaded(Context context, String filesJson) {
        PrefsUtils.putString(context, "pref_files_need_to_be_uploaded", filesJson);
    }

    public static void setLocalDomainMappings(Context context, String domainMappingsJson) {
        PrefsUtils.putString(context, "local_domain_mappings_key", domainMappingsJson);
    }

    public static void markNoteAttachmentFtuShown(Context context) {
        PrefsUtils.putBoolean(context, "pref_note_attachment_ftu_was_shown", true);
    }

    @Deprecated
    public static void setServerHardwareId(Context context, String serverHardwareId) {
        PrefsUtils.putString(context, "server_hardware_id", serverHardwareId);
    }

    public static void setTapjackingWhitelist(Context context, String tapjackingWhitelist) {
        PrefsUtils.putString(context, "pref_tapjacking_whitelist", tapjackingWhitelist);
    }

    @Deprecated
    public static void setSavedDate(Context context, Long savedDate) {
        PrefsUtils.putLong(context, "saved_date", savedDate);
    }

    /**
     * Stores the limit and the used amount under two separate keys. getTotalStorage reads them
     * back as one pair.
     */
    public static void setStorageLimits(Context context, long totalSizeLimit, long totalSizeUsed) {
        PrefsUtils.putLong(context, "pref_total_storage_limit", totalSizeLimit);
        PrefsUtils.putLong(context, "pref_total_storage_used", totalSizeUsed);
    }

    public static void setUpdateNotificationDate(Context context, Long date) {
        PrefsUtils.putLong(context, "pref_update_notification_date", date);
    }

    public static void setDataMigrationAttempts(Context context, int attemptNumber) {
        PrefsUtils.putInt(context, "pref_data_migration_attempts", attemptNumber);
    }

    public static void setDataMigrationStatus(Context context, String dataMigrationStatus) {
        PrefsUtils.putString(context, "pref_data_migration_status", dataMigrationStatus);
    }

    /**
     * versions must be non-null. The required and recommended values go to separate keys, and
     * getVersions reads those keys back with "0" as the default.
     */
    public static void setVersions(Context context, Versions versions) {
        PrefsUtils.putString(context, "pref_required_version", versions.getRequired());
        PrefsUtils.putString(context, "pref_recommended_version", versions.getRecommended());
    }

    public static void setAccessibilityOn(Context context, boolean isAccessibilityOn) {
        PrefsUtils.putBoolean(context, "is_accessibility_on", isAccessibilityOn);
    }

    /**
     * Serialises the set as a JSON array string in the set's iteration order. For example, the set
     * {a.com, b.org} is stored as a two-element string array, which getDomains parses back.
     */
    public static void saveDomains(Context context, Set<String> domains) {
        PrefsUtils.putString(context, "domains_key_pref", new JSONArray(domains).toString());
    }

    public static void setAppOpenTimes(Context context, int appOpenTimes) {
        PrefsUtils.putInt(context, "pref_app_open_times", appOpenTimes);
    }

    /**
     * Works as a one-shot read. When the unlock time is present, it returns that value and removes
     * both it and the last-unlock timestamp, so a second call returns null until a new time is
     * written. When the key is absent it returns null, not the five-minute default.
     */
    public static Long consumeUnlockTime(Context context) {
        if (PrefsUtils.contains(context, "pref_unlock_time_ms")) {
            Long unlockTime = PrefsUtils.getLongOrDefault(context, "pref_unlock_time_ms", FIVE_MINUTES_MS);
            PrefsUtils.remove(context, "pref_unlock_time_ms");
            PrefsUtils.remove(context, "pref_last_unlock_timestamp");
            return unlockTime;
        }
        return null;
    }

    public static void setAutofillFtuDisabled(Context context, boolean isFtuDisabled) {
        PrefsUtils.putBoolean(context, "autofill_ftu_disabled", isFtuDisabled);
    }

    /**
     * Stores null instead of removing the key. getDomains returns an empty set when parsing the
     * stored value throws.
     */
    public static void clearDomains(Context context) {
        PrefsUtils.putString(context, "domains_key_pref", null);
    }

    public static void setAutofillOn(Context context, boolean isAutofillOn) {
        PrefsUtils.putBoolean(context, "is_autofill_on", isAutofillOn);
    }

    /**
     * Returns many settings to their defaults. Some keys get the same value their getter falls
     * back to: screenshots and clipboard clearing true, tapjacking check false, sorting -1. Others
     * are removed so that their getters fall back on their own. The installation id, distinct id,
     * first-run flag and tapjacking whitelist are not touched, so they survive a reset.
     */
    public static void resetPreferences(Context context) {
        clearSetupComplete(context);
        setGcmRegistered(context, false);
        clearDomains(context);
        setPreventScreenshots(context, true);
        setClearClipboardEnabled(context, true);
        // An empty string, the same default that getInstallReferrer returns for an absent key.
        setInstallReferrer(context, "");
        setTapjackingPrevent(context, true);
        setTapjackingCheckEnabled(context, false);
        setFingerprintUnlockEnabled(context, false);
        setAppOpenTimes(context, 0);
        // -1 is also the value getSorting returns when no sorting is stored, so all three record
        // types end up in that state.
        setSorting(RecordType.ACCOUNT, context, -1);
        setSorting(RecordType.NOTE, context, -1);
        setSorting(RecordType.CARD, context, -1);
        setAutofillFtuDisabled(context, false);
        PrefsUtils.remove(context, "is_autofill_on");
        PrefsUtils.remove(context, "is_accessibility_on");
        clearLocalDomainMappings(context);
        RateMeManager.INSTANCE.reset();
        UserStatsWorker.Companion.clearMostUsedUsername(context);
        setLicensesCheckTime(context, 0);
        setUserLoggedInAtOe(context, false);
        setBreachChecksEnabled(context, false);
        setStoreChangePassword(context, null);
        setMappingDomainWorkerScheduled(context, false);
        PrefsUtils.remove(context, "pref_files_need_to_be_uploaded");
        PrefsUtils.remove(context, "pref_note_attachment_ftu_was_shown");
        clearStorageLimits(context);
        setDataMigrationStatus(context, null);
        // Writes 0, whereas getDataMigrationAttempts returns 1 only when the key is absent.
        setDataMigrationAttempts(context, 0);
        setTradeComplianceWorker(context, 0);
    }

    public static void setBreachChecksEnabled(Context context, boolean enabled) {
        PrefsUtils.putBoolean(context, "pref_activate_breach_checks", enabled);
    }

    public static void clearLocalDomainMappings(Context context) {
        PrefsUtils.remove(context, "local_domain_mappings_key");
    }

    public static void setTapjackingCheckEnabled(Context context, boolean enabled) {
        PrefsUtils.putBoolean(context, "pref_tapjaking_check", enabled);
    }

    public static void clearSetupComplete(Context context) {
        PrefsUtils.remove(context, "setup_complete");
    }

    public static void setClearClipboardEnabled(Context context, boolean enabled) {
        PrefsUtils.putBoolean(context, "clear_clipboard", enabled);
    }

    public static void clearStorageLimits(Context context) {
        PrefsUtils.remove(context, "pref_total_storage_limit");
        PrefsUtils.remove(context, "pref_total_storage_used");
    }

    /**
     * ACCOUNT uses the bare key pref_sorting. Every other type appends type.getType() to that key,
     * giving each record type its own entry. getSorting builds keys the same way.
     */
    public static void setSorting(RecordType type, Context context, int sortingIndex) {
        if (type == RecordType.ACCOUNT) {
            PrefsUtils.putInt(context, "pref_sorting", sortingIndex);
        } else {
            PrefsUtils.putInt(context, "pref_sorting" + type.getType(), sortingIndex);
        }
    }

    public static void setShowBiometricDialog(Context context, boolean show) {
        PrefsUtils.putBoolean(context, "pref_show_biometric_dialog", show);
    }

    public static void setGcmRegistered(Context context, boolean gcmRegistered) {
        PrefsUtils.putBoolean(context, "is_gcm_registered", gcmRegistered);
    }

    public static int getAppOpenTimes(Context context) {
        return PrefsUtils.getInt(context, "pref_app_open_times");
    }

    public static void setFingerprintUnlockEnabled(Context context, boolean enabled) {
        PrefsUtils.putBoolean(context, "pref_fingerprint_unlock", enabled);
    }

    /**
     * Returns -1 when no sorting index has been saved for the given type.
     */
    public static int getSorting(RecordType type, Context context) {
        if (type == RecordType.ACCOUNT) {
            return PrefsUtils.getIntOrDefault(context, "pref_sorting", -1);
        }
        return PrefsUtils.getIntOrDefault(context, "pref_sorting" + type.getType(), -1);
    }

    public static void setInstallReferrer(Context context, String installReferrer) {
        PrefsUtils.putString(context, "install_referrer", installReferrer);
    }

    public static String getDistinctId(Context context) {
        return PrefsUtils.getString(context, "distinct_id");
    }

    public static void setLicensesCheckTime(Context context, long time) {
        PrefsUtils.putLong(context, "check_licenses_key", time);
    }

    /**
     * Parses the array written by saveDomains into a set, turning each element into a string, so
     * duplicate elements collapse. If any exception is thrown, whether from a missing or null
     * value or from a bad element, the set is returned with whatever was added before the failure,
     * often nothing.
     */
    public static HashSet<String> getDomains(Context context) {
        HashSet<String> domains = new HashSet<>();
        try {
            String jsonString = PrefsUtils.getString(context, "domains_key_pref");
            JSONArray jsonArray = new JSONArray(jsonString);
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                domains.add(jsonArray.get(i).toString());
            }
        } catch (Exception e) {
            // missing or malformed value: keep what was read so far
        }
        return domains;
    }

    public static void setLogoutInProgress(Context context, boolean isLogoutInProgress) {
        PrefsUtils.putBoolean(context, "logout_in_progress", isLogoutInProgress);
    }

    @Deprecated
    public static Long getExpiresIn(Context context) {
        return PrefsUtils.getLong(context, "expires_in");
    }

    public static void setMappingDomainWorkerScheduled(Context context, boolean mappingDomainWorkerScheduled) {
        PrefsUtils.putBoolean(context, "mapping_domain_worker_scheduled", mappingDomainWorkerScheduled);
    }

    public static String getFilesNeedToBeUploaded(Context context) {
        return PrefsUtils.getString(context, "pref_files_need_to_be_uploaded");
    }

    public static void setStoreChangePassword(Context context, String changePassword) {
        PrefsUtils.putString(context, "pref_store_change_password", changePassword);
    }

    public static String getInstallReferrer(Context context) {
        return PrefsUtils.getStringOrDefault(context, "install_referrer", "");
    }

    public static void setPreventScreenshots(Context context, boolean preventScreenshots) {
        PrefsUtils.putBoolean(context, "prevent_screenshots", preventScreenshots);
    }

    /**
     * Creates the id lazily. The first call generates one with CryptoHelper.generateId and stores
     * it, and later calls return the stored value. resetPreferences leaves this key in place.
     */
    public static String getInstallationId(Context context) {
        String installationId = PrefsUtils.getStringOrDefault(context, "pref_installation_id", null);
        if (installationId != null) {
            return installationId;
        }
        String newId = CryptoHelper.generateId();
        PrefsUtils.putString(context, "pref_installation_id", newId);
        return newId;
    }

    public static void setTapjackingPrevent(Context context, boolean preventTapjacking) {
        PrefsUtils.putBoolean(context, "pref_tapjacking_prevent", preventTapjacking);
    }

    public static String getLocalDomainMappings(Context context) {
        return PrefsUtils.getString(context, "local_domain_mappings_key");
    }

    public static void markSetupComplete(Context context) {
        PrefsUtils.putBoolean(context, "setup_complete", true);
    }

    public static String getStoreChangePassword(Context context) {
        return PrefsUtils.getString(context, "pref_store_change_password");
    }

    public static void setTradeComplianceWorker(Context context, long calendarDay) {
        PrefsUtils.putLong(context, "trade_compliance_worker", calendarDay);
    }

    public static String getTapjackingWhitelist(Context context) {
        return PrefsUtils.getString(context, "pref_tapjacking_whitelist");
    }

    public static void setUserLoggedInAtOe(Context context, boolean isUserLoggedInAtOe) {
        PrefsUtils.putBoolean(context, "user_logged_in_at_oe", isUserLoggedInAtOe);
    }

    /**
     * Returns the pair (limit, used). When setStorageLimits has never run, or clearStorageLimits
     * has removed the keys, the defaults are 1000000000 and 0.
     */
    public static Pair<Long, Long> getTotalStorage(Context context) {
        return new Pair(Long.valueOf(PrefsUtils.getLongOrDefault(context, "pref_total_storage_limit", 1000000000L)), Long.valueOf(PrefsUtils.getLongOrDefault(context, "pref_total_storage_used", 0L)));
    }

    public static boolean isTapjackingPrevent(Context context) {
        return PrefsUtils.getBooleanOrDefault(context, "pref_tapjacking_prevent", true);
    }

    public static Long getTradeComplianceWorker(Context context) {
        return PrefsUtils.getLong(context, "trade_compliance_worker");
    }

    public static Boolean isAutofillFtuDisabled(Context context) {
        return Boolean.valueOf(PrefsUtils.getBooleanOrDefault(context, "autofill_ftu_disabled", false));
    }

    public static Long getUpdateNotificationDate(Context context) {
        // Returns 0 when no notification date has been stored.
        return PrefsUtils.getLongOrDefault(context, "pref_update_notification_date", 0L);
    }

    public static boolean isShowBiometricDialog(Context context) {
        return PrefsUtils.getBoolean(context, "pref_show_biometric_dialog");
    }

    public static boolean isUserLoggedInAtOe(Context context) {
        return PrefsUtils.getBooleanOrDefault(context, "user_logged_in_at_oe", false);
    }

    public static int getDataMigrationAttempts(Context context) {
        // Returns 1 when the key is absent. Once resetPreferences has run, the stored 0 is
        // returned instead.
        return PrefsUtils.getIntOrDefault(context, "pref_data_migration_attempts", 1);
    }

    public static String getDataMigrationStatus(Context context) {
        return PrefsUtils.getStringOrDefault(context, "pref_data_migration_status", null);
    }

    /**
     * Passes the recommended version first and the required version second, each defaulting to
     * "0". This is the reverse of the order in which setVersions writes them.
     */
    public static Versions getVersions(Context context) {
        return new Versions(PrefsUtils.getStringOrDefault(context, "pref_recommended_version", "0"), PrefsUtils.getStringOrDefault(context, "pref_required_version", "0"));
    }
}
