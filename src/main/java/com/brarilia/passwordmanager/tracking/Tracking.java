/*
 * Collects the app's analytics calls in one place: shared event name constants, two enums whose
 * string values label where or how something happened, and static helpers that build a JSONObject
 * of properties and hand it to AnalyticsTracker. Helpers that describe the user or device register
 * the object as super properties, while event helpers send it with trackWithProperties, and
 * several also forward to AarrrTracking. Most helpers swallow JSONException, and because the
 * tracker call sits after the puts in the same try block, a failed put drops the whole call.
 * License details are written by addLicenseInfo wherever they appear.
 */
package com.brarilia.passwordmanager.tracking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.brarilia.passwordmanager.AppPreferences;
import com.brarilia.passwordmanager.PManagerApplication;
import com.brarilia.passwordmanager.R;
import com.brarilia.passwordmanager.licensing.LicensingHelper;
import com.brarilia.passwordmanager.licensing.LicensingTracking;
import com.brarilia.passwordmanager.utils.AppUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import analytics.AnalyticsTracker;
import analytics.EventData;

import crash.CrashReporter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Tracking {
    /**
     * Each constant wraps the name reported for one event. The helpers below pass these shared
     * instances to the tracker, and trackEventWithSource accepts any of them, such as the file and
     * accessibility events that have no dedicated helper here.
     */
    public static final EventData credentialsEdited = new EventData("Credentials_edited");
    public static final EventData credentialsUsed = new EventData("Credentials_used");
    public static final EventData credentialsAdd = new EventData("Credentials_add");
    public static final EventData credentialsEdit = new EventData("Credentials_edit");
    public static final EventData credentialsErrors = new EventData("Credentials_errors");
    public static final EventData generatePassword = new EventData("GeneratePassword");
    public static final EventData install = new EventData("Install");
    public static final EventData heartbeat = new EventData("Heartbeat");
    public static final EventData open = new EventData("Open");
    public static final EventData credentialsSaved = new EventData("Credentials_saved");
    public static final EventData credentialsDeleted = new EventData("Credentials_deleted");
    public static final EventData drawerOpen = new EventData("Drawer_Open");
    public static final EventData sendFeedback = new EventData("SendFeedback");
    public static final EventData goToWebsite = new EventData("GoToWebsite");
    public static final EventData oeInitError = new EventData("OeInitError");
    public static final EventData cognitoError = new EventData("CognitoError");
    public static final EventData credentialsListDisplay = new EventData("CredentialsListDisplay");
    public static final EventData notesListDisplay = new EventData("NotesListDisplay");
    public static final EventData walletListDisplay = new EventData("WalletListDisplay");

    // file events
    public static final EventData fileAdd = new EventData("File_add");
    public static final EventData fileSourceSelected = new EventData("File_sourceSelected");
    public static final EventData fileCreated = new EventData("File_created");
    public static final EventData fileDeleted = new EventData("File_deleted");
    public static final EventData fileViewed = new EventData("File_viewed");
    public static final EventData fileRotate = new EventData("File_rotate");
    public static final EventData fileShared = new EventData("File_shared");

    //  <---------------------------------------- accessibility event---------------------------------------->
    public static final EventData accessibilityServiceStarted = new EventData("Accessibility_Service_Started");
    public static final EventData accessibilityServiceStopped = new EventData("Accessibility_Service_Stopped");
    public static final EventData accessibilityNotificationShown = new EventData("Accessibility_Notification_Shown");

    /**
     * Writes licenseType's value, then a license label, into the caller's object in place. A
     * non-free type reports whatever license id LicensingHelper currently holds as active. Both
     * puts share one try, so a failure on the first skips the second.
     */
    public static void addLicenseInfo(LicensingTracking.LicenseType licenseType, JSONObject properties) {
        try {
            properties.put("licenseType", licenseType.getValue());

            // free users are reported with the "early" license
            if (licenseType.equals(LicensingTracking.LicenseType.FREE)) {
                properties.put("license", "early");
            } else {
                properties.put("license", LicensingHelper.INSTANCE.getActiveLicenseId());
            }
        } catch (JSONException ignored) { }
    }

    /**
     * Labels the place an action happened. Trackers store the constant under contextKey, and
     * toString yields its value, so CHANGE_PASSWORD reads as changePassword when turned into text.
     */
    public enum OccurrenceContext {
        PWM("PWM"),
        APP("app"),
        BROWSER("browser"),
        SETTINGS("settings"),
        FTU_SCREEN("ftu_screen"),
        PASSWORD("password"),
        AUTHENTICATOR("authenticator"),
        CHANGE_PASSWORD("changePassword"),
        SECURITY_STATUS("securityStatus");

        public String value;

        OccurrenceContext(String value) {
            this.value = value;
        }

        @Override
        public String toString(){
            return this.value;
        }

        /**
         * Builds a new array on every call, listing the constants in declaration order, so a
         * caller changing it does not affect later calls.
         */
        public static OccurrenceContext[] all() {
            return new OccurrenceContext[]{PWM, APP, BROWSER, SETTINGS, FTU_SCREEN, PASSWORD, AUTHENTICATOR, CHANGE_PASSWORD, SECURITY_STATUS};
        }

        /**
         * JSON key under which the context constant is stored in event properties.
         */
        public static String contextKey = "context";
    }

    /**
     * Converts elapsed milliseconds to whole seconds by integer division, so a timestamp 5,999 ms
     * in the past gives 5, and a timestamp in the future gives a negative value.
     */
    public static long secondsSince(long timestamp) {
        return (System.currentTimeMillis() - timestamp) / 1000;
    }

    //  <-------------------------------------- superProperties-------------------------------------->

    public static void identifyPostLogin(Context context, String distinctId) {
        // The id is saved as given, even when empty, before the fallback below replaces it for
        // identification only.
        AppPreferences.setDistinctId(PManagerApplication.Companion.getInstance(), distinctId);
        // Without a distinct id, the installation id identifies the user, so analytics still has a
        // stable identity.
        if (TextUtils.isEmpty(distinctId)) {
            distinctId = AppPreferences.getInstallationId(context);
        }
        try {
            // Getting the instance can run out of memory; that error is logged instead of reaching
            // the caller.
            MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_key)).identify(distinctId);
        } catch (OutOfMemoryError e) {
            CrashReporter.getInstance().logException(e);
        }
    }

    /**
     * Registers the flag as a super property kept with the tracker rather than sending an event;
     * the next two helpers do the same for their own flags.
     */
    public static void trackAutofillEnabled(boolean enabled) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("isAutofillEnabled", enabled);
            AnalyticsTracker.getInstance().registerSuperProperties(properties);
        } catch (JSONException ignored) { }
    }

    public static void trackInBrowserAutofillEnabled(boolean enabled) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("isInBrowserAutofillEnabled", enabled);
            AnalyticsTracker.getInstance().registerSuperProperties(properties);
        } catch (JSONException ignored) { }
    }

    public static void trackFingerprintUnlockEnabled(boolean enabled) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("isFingerprintUnlockEnabled", enabled);
            AnalyticsTracker.getInstance().registerSuperProperties(properties);
        } catch (JSONException ignored) { }
    }

    /**
     * Marks the user's source with a fixed portal label, registered as a super property.
     */
    public static void trackSourceWebPortal() {
        JSONObject properties = new JSONObject();
        try {
            properties.put("source", "portal.example");
            AnalyticsTracker.getInstance().registerSuperProperties(properties);
        } catch (JSONException ignored) { }
    }

    /**
     * Stores the utm source as given; a null value passed to JSONObject.put removes the key rather
     * than adding it.
     */
    public static void trackUtmSource(String utmSource) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("utm_source", utmSource);
            AnalyticsTracker.getInstance().registerSuperProperties(properties);
        } catch (JSONException ignored) { }
    }

    /**
     * No try block is needed here because addLicenseInfo catches its own JSONException.
     */
    public static void trackLicense(LicensingTracking.LicenseType licenseType) {
        JSONObject properties = new JSONObject();
        addLicenseInfo(licenseType, properties);
        AnalyticsTracker.getInstance().registerSuperProperties(properties);
    }

    /**
     * Sends the six counts as super properties in one object; the password count goes out under
     * the totalAccounts key.
     */
    public static void trackAccountTotals(int allPasswords,
                                          int allNotes,
                                          int allCards,
                                          int allGeneratedPwd,
                                          int allAuthenticators,
                                          int allFiles) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("totalAccounts", allPasswords);
            properties.put("totalNotes", allNotes);
            properties.put("totalCreditCards", allCards);
            properties.put("totalPasswordsGenerated", allGeneratedPwd);
            properties.put("totalAuthenticators", allAuthenticators);
            properties.put("totalFiles", allFiles);
            AnalyticsTracker.getInstance().registerSuperProperties(properties);
        } catch (JSONException ignored) { }
    }

    /**
     * Registers device and session facts in one object. A JSONException or a missing package name
     * abandons the whole registration, since the register call comes last in the try.
     */
    public static void trackSessionInfo(Context context,
                                        boolean isLoggedIn,
                                        LicensingTracking.LicenseType licenseType) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Platform", "Android");
            properties.put("Installation Id", AppPreferences.getInstallationId(context));
            properties.put("IsLoggedIn", isLoggedIn);
            properties.put("HasGooglePlayServices", AppUtils.isPlayServicesAvailable(context));
            addLicenseInfo(licenseType, properties);
            // The version code is added only when both the package manager and its package info
            // are present; otherwise the rest is still registered.
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                if (packageInfo != null) {
                    properties.put("version code", packageInfo.versionCode);
                }
            }
            AnalyticsTracker.getInstance().registerSuperProperties(properties);
        } catch (JSONException | PackageManager.NameNotFoundException ignored) { }
    }

    // <------------------------------------ errors--------------------------------------------->

    public static void trackCognitoError(Throwable throwable) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("cognito error", throwable);
            AnalyticsTracker.getInstance().trackWithProperties(cognitoError, properties);
        } catch (JSONException ignored) { }
    }

    // <---------------------------------------- events------------------------------------------->

    public static void trackCredentialsUsedBasic(CredentialsUsedActions action,
                                                 boolean isQuickAction,
                                                 String domain) {
        // Fills in the defaults for a plain in-app action: PWM context, no autofill, and no
        // requesting domains, package name or match count.
        trackCredentialsUsed(action, OccurrenceContext.PWM, false, null, domain, null, null, isQuickAction);
    }

    public static void trackCredentialsDeleted(String domain) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("domain", domain);
            AnalyticsTracker.getInstance().trackWithProperties(credentialsDeleted, properties);
        } catch (JSONException ignored) { }
    }

    /**
     * The quick-action flag is reported under the generatedPassword key, and the same flag is
     * forwarded to AarrrTracking after the event is sent.
     */
    public static void trackCredentialsEdited(int noteLength,
                                              boolean isQuickAction,
                                              String domain) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("noteLength", noteLength);
            properties.put("generatedPassword", isQuickAction);
            properties.put("domain", domain);

            AnalyticsTracker.getInstance().trackWithProperties(credentialsEdited, properties);
            AarrrTracking.INSTANCE.trackCredentialsEdited(isQuickAction);
        } catch (JSONException ignored) { }
    }

    public static void trackCredentialsSavedBasic(OccurrenceContext context,
                                                  Boolean defaultUsername,
                                                  int noteLength,
                                                  boolean isQuickAction) {
        // Delegates with autofill off and no match count or domain, so those optional keys stay
        // out of the event.
        trackCredentialsSaved(context, defaultUsername, noteLength, false, null, null, isQuickAction);
    }

    /**
     * Optional values are added only when non-null, so an absent defaultUsername, match count or
     * domain leaves its key out instead of writing null. After the event, AarrrTracking receives
     * the context and the quick-save flag.
     */
    public static void trackCredentialsSaved(OccurrenceContext context,
                                             Boolean defaultUsername,
                                             int noteLength,
                                             boolean usedAutofill,
                                             Integer matchingAccountsNo,
                                             String domain,
                                             boolean isQuickSave) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(OccurrenceContext.contextKey, context);

            if (defaultUsername != null) {
                properties.put("defaultUsername", defaultUsername);
            }

            properties.put("noteLength", noteLength);
            properties.put("usedAutofill", usedAutofill);

            if (matchingAccountsNo != null) {
                properties.put("matchingAccountsNo", matchingAccountsNo);
            }

            if (domain != null) {
                properties.put("domain", domain);
            }

            properties.put("generatedPassword", isQuickSave);

            AnalyticsTracker.getInstance().trackWithProperties(credentialsSaved, properties);
            AarrrTracking.INSTANCE.trackCredentialsSaved(context, isQuickSave);
        } catch (JSONException ignored) { }
    }

    /**
     * Names the way saved credentials were used; toString gives the reported label, for example
     * COPY_NEW_PASSWORD gives copyNewPassword.
     */
    public enum CredentialsUsedActions {
        AUTOFILL("autofill"),
        COPY_EMAIL("copyEmail"),
        COPY_PASSWORD("copyPassword"),
        COPY_USERNAME("copyUsername"),
        OPEN_WEBSITE("openWebsite"),
        COPY_NEW_PASSWORD("copyNewPassword"),
        AUTOFILL_NOT_MATCHING_ACCOUNT("autofillNotMatchingAccount");

        public String value;

        CredentialsUsedActions(String value) {
            this.value = value;
        }

        @Override
        public String toString(){
            return this.value;
        }

        /**
         * Returns a fresh array in declaration order on each call.
         */
        public static CredentialsUsedActions[] all() {
            return new CredentialsUsedActions[]{AUTOFILL, COPY_EMAIL, COPY_PASSWORD, COPY_USERNAME, OPEN_WEBSITE, COPY_NEW_PASSWORD, AUTOFILL_NOT_MATCHING_ACCOUNT};
        }

        /**
         * JSON key for the action label in credentials-used events.
         */
        public static String actionKey = "action";
    }

    public static void trackCredentialsUsed(CredentialsUsedActions action,
                                            OccurrenceContext context,
                                            boolean usedAutofill,
                                            List<String> requestingDomains,
                                            String domain,
                                            String requestingPackageName,
                                            Integer matchingAccountsNo,
                                            boolean isQuickAction) {
        JSONObject properties = new JSONObject();
        try {
            // The action is stored as its label string, while the context is stored as the enum
            // object itself.
            properties.put(CredentialsUsedActions.actionKey, action.toString());
            properties.put(OccurrenceContext.contextKey, context);
            properties.put("usedAutofill", usedAutofill);
            properties.put("generatedPassword", isQuickAction);

            if (domain != null) {
                properties.put("domain", domain);
            }
            // The list of requesting domains goes in as a List under the singular requestingDomain
            // key.
            if (requestingDomains != null) {
                properties.put("requestingDomain", requestingDomains);
            }
            if (requestingPackageName != null) {
                properties.put("requestingPackageName", requestingPackageName);
            }
            if (matchingAccountsNo != null) {
                properties.put("matchingAccountsNo", matchingAccountsNo);
            }

            AnalyticsTracker.getInstance().trackWithProperties(credentialsUsed, properties);
            // Forwarded only after the event is sent, so a JSONException earlier in the try skips
            // both calls.
            AarrrTracking.INSTANCE.trackCredentialsUsed(context, action);
        } catch (JSONException ignored) { }
    }

    public static void trackDrawerOpened() {
        AnalyticsTracker.getInstance().track(drawerOpen);
    }

    /**
     * Reports the generation type string as given, plus whether numbers and special characters
     * were included, the latter keyed as containsSpecialChars.
     */
    public static void trackPasswordGenerated(String generationChoice,
                                              boolean containsNumbers,
                                              boolean containsSpecialCharacters,
                                              OccurrenceContext context) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("type", generationChoice);
            properties.put("containsNumbers", containsNumbers);
            properties.put("containsSpecialChars", containsSpecialCharacters);
            properties.put(OccurrenceContext.contextKey, context);
            AnalyticsTracker.getInstance().trackWithProperties(generatePassword, properties);
        } catch (JSONException ignored) { }
    }

    public static void trackWebsiteVisit(String source) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("source", source);
            AnalyticsTracker.getInstance().trackWithProperties(goToWebsite, properties);
        } catch (JSONException ignored) { }
    }

    /**
     * Sends the heartbeat event with no properties and also notifies AarrrTracking.
     */
    public static void trackHeartbeat() {
        AnalyticsTracker.getInstance().track(heartbeat);
        AarrrTracking.INSTANCE.trackHeartbeat();
    }

    /**
     * Session super properties are registered first, as logged out with a free license, so they
     * are already in place when the install event is tracked.
     */
    public static void trackInstall(Context context) {
        trackSessionInfo(context, false, LicensingTracking.LicenseType.FREE);
        AnalyticsTracker.getInstance().track(install);
    }

    /**
     * Sends the open event with an empty property object; nothing is put, so no JSONException can
     * arise and no try is needed.
     */
    public static void trackOpen() {
        JSONObject properties = new JSONObject();
        AnalyticsTracker.getInstance().trackWithProperties(open, properties);
        AarrrTracking.INSTANCE.trackAppOpen();
    }

    /**
     * Generic helper that attaches one source property to any event, such as the file or
     * accessibility events declared above.
     */
    public static void trackEventWithSource(EventData event, String source) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("source", source);
            AnalyticsTracker.getInstance().trackWithProperties(event, properties);
        } catch (JSONException ignored) { }
    }

    public static void trackFeedbackSent() {
        AnalyticsTracker.getInstance().track(sendFeedback);
    }

    /**
     * Shares the sendFeedback event with trackFeedbackSent but adds the rating and days since
     * install. feedback_type is set to event only for event feedback and is left out otherwise.
     */
    public static void trackFeedbackRating(boolean isEventFeedback, int feedbackChoice, int usedDays) {
        JSONObject properties = new JSONObject();
        try {
            if (isEventFeedback) {
                properties.put("feedback_type", "event");
            }

            properties.put("rating", feedbackChoice);
            properties.put("days_after_install", usedDays);

            AnalyticsTracker.getInstance().trackWithProperties(sendFeedback, properties);
        } catch (JSONException ignored) { }
    }

}
