/*
 * Reports autofill and first-time-use events to AnalyticsTracker, with each top-level function
 * sending one of the private EventData constants. Most functions send a bare event. The rest fill
 * a JSONObject inside invokeSafely and send it with trackWithProperties. trackAutofillUsed and
 * trackAutofillNotMatchingAccount both route into trackCredentialsUsedEvent. That function works
 * out the browser-or-app context and the caller's signature hash on the calling thread, then does
 * the domain-mapping lookup and sends the event from a coroutine on Dispatchers.IO.
 */
package com.brarilia.passwordmanager.autofill

import analytics.AnalyticsTracker
import analytics.EventData
import android.content.Context
import app.di.AppComponentHolder
import app.signature.SignatureHasher
import com.brarilia.passwordmanager.tracking.AarrrTracking
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.tracking.Tracking.CredentialsUsedActions
import com.brarilia.passwordmanager.tracking.Tracking.OccurrenceContext
import com.brarilia.passwordmanager.utils.PackageFilters
import com.brarilia.passwordmanager.utils.ExtensionUtils.invokeSafely
import com.brarilia.passwordmanager.utils.reverseDomain
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private val cancelAutofillEvent = EventData("CancelAutofill")
private val autofillRequestedEvent = EventData("Autofill_Requested")
private val autofillActivatedEvent =  EventData("Autofill_Activated")

private val untrustedPackageDetectedEvent =  EventData("Autofill_untrustedPackageDetected")
private val unmappedPackageDetectedEvent =  EventData("Autofill_unmappedPackageDetected")

private val invalidUsernameEvent =  EventData("Credentials_invalidUsername")
private val invalidPasswordEvent =  EventData("Credentials_invalidPassword")

/**
 * Property keys shared by the invalid-username and invalid-password events.
 */
private const val domainKey = "domain"
private const val packageKey = "package"

private val ftuShownEvent = EventData("Autofill_Ftu_Shown")
private val ftuAppsClickedEvent = EventData("Autofill_Ftu_AppsClicked")
private val ftuBrowsersClickedEvent = EventData("Autofill_Ftu_BrowsersClicked")
private val ftuNotNowClickedEvent = EventData("Autofill_Ftu_NotNowClicked")
private val ftuEnableAccessibilityClickedEvent = EventData("Autofill_Ftu_EnableAccessibilityClicked")
private val ftuEnabledDisplayOverClickedEvent = EventData("Autofill_Ftu_EnabledDisplayOverClicked")
private val ftuReturnedToAppEvent = EventData("Autofill_Ftu_ReturnedToApp")
private val ftuCloseClickedEvent = EventData("Autofill_Ftu_CloseClicked")

private val accessibilityPermissionGrantedEvent = EventData("Autofill_AccessibilityPermissionGranted")
private val displayOverPermissionGrantedEvent = EventData("Autofill_DisplayOverPermissionGranted")


/**
 * Sends the requesting package name, its signature, and the name reversed as a domain.
 * trackUnmappedPackageDetected below builds the same three properties under a different event.
 */
fun trackUntrustedPackageDetected(requestingPackageName: String, requestingPackageSignature: String) {
    invokeSafely(JSONObject()) {
        it.put("requestingPackageName", requestingPackageName)
        it.put("requestingPackageSignature", requestingPackageSignature)
        it.put("requestingDomain", reverseDomain(requestingPackageName))
        AnalyticsTracker.instance.trackWithProperties(untrustedPackageDetectedEvent,it)
    }
}

fun trackUnmappedPackageDetected(requestingPackageName: String, requestingPackageSignature: String) {
    invokeSafely(JSONObject()) {
        it.put("requestingPackageName", requestingPackageName)
        it.put("requestingPackageSignature", requestingPackageSignature)
        it.put("requestingDomain", reverseDomain(requestingPackageName))
        AnalyticsTracker.instance.trackWithProperties(unmappedPackageDetectedEvent,it)
    }
}

/**
 * Each property is added only when its argument is non-null, so a null domain or package leaves
 * that key out, while an empty domain list is still added. trackInvalidPassword below follows the
 * same rule.
 */
fun trackInvalidUsername(domain: List<String>?, packageName: String?) {
    invokeSafely(JSONObject()) {
        if(domain != null){
            it.put(domainKey, domain)
        }
        if(packageName != null){
            it.put(packageKey, packageName)
        }
        AnalyticsTracker.instance.trackWithProperties(invalidUsernameEvent, it)
    }
}

fun trackInvalidPassword(domain: List<String>?, packageName: String?) {
    invokeSafely(JSONObject()) {
        if(domain != null){
            it.put(domainKey, domain)
        }
        if(packageName != null){
            it.put(packageKey, packageName)
        }
        AnalyticsTracker.instance.trackWithProperties(invalidPasswordEvent, it)
    }
}

/**
 * Thin wrapper that fixes the action to AUTOFILL_NOT_MATCHING_ACCOUNT. trackAutofillUsed below
 * differs only in passing AUTOFILL.
 */
fun trackAutofillNotMatchingAccount(
    context: Context,
    usedDomain: String,
    requestingDomains: List<String>,
    packageName: String,
    subDomain: String?,
    matchingAccountsNo: Int,
    isPassGenerated: Boolean
) {
    trackCredentialsUsedEvent(
        context,
        CredentialsUsedActions.AUTOFILL_NOT_MATCHING_ACCOUNT,
        usedDomain,
        requestingDomains,
        packageName,
        subDomain,
        matchingAccountsNo,
        isPassGenerated
    )

}

fun trackAutofillUsed(
    context: Context,
    usedDomain: String,
    requestingDomains: List<String>,
    packageName: String,
    subDomain: String?,
    matchingAccountsNo: Int,
    isPassGenerated: Boolean
) {
    trackCredentialsUsedEvent(
        context,
        CredentialsUsedActions.AUTOFILL,
        usedDomain,
        requestingDomains,
        packageName,
        subDomain,
        matchingAccountsNo,
        isPassGenerated
    )

}

fun trackCredentialsUsedEvent(
    context: Context?,
    action: CredentialsUsedActions?,
    usedDomain: String?,
    requestingDomains: List<String>?,
    packageName: String?,
    subDomain: String?,
    matchingAccountsNo: Int?,
    isPassGenerated: Boolean?
) {
    // A null package name is checked against the browser list as the empty string.
    val occurrenceContext =
        if (PackageFilters.isKnownBrowser(packageName.orEmpty())) {
            OccurrenceContext.BROWSER
        } else {
            OccurrenceContext.APP
        }

    // The repository and the hash are obtained on the calling thread before the coroutine starts,
    // so the coroutine itself only does the mapping lookup and the send.
    val domainRepo = AppComponentHolder.getAppComponent().domainMappingRepo
    // Any exception here, including the NullPointerException raised when context or packageName is
    // null, yields an empty hash instead of stopping the event.
    val hash = try {
        SignatureHasher.getSignatureHash(context!!, packageName!!)
    } catch (e: Exception) {
        ""
    }

    // GlobalScope ties this work to no lifecycle. The function returns at once and the event is
    // sent later on an IO thread, even if the caller has already gone away.
    GlobalScope.launch(Dispatchers.IO) {
        val res = domainRepo.getMappingDomains(packageName.orEmpty(), hash)
        // True only when the repository returns a non-empty result; a null result and an empty one
        // both count as unmapped.
        val isRequestingPackageMapped = !(res == null || res.isEmpty())

        // With Android's JSONObject, put with a null value removes the key. For example, a null
        // subDomain, action or matchingAccountsNo leaves that property out of the event rather
        // than storing null.
        invokeSafely(JSONObject()) {
            it.put(CredentialsUsedActions.actionKey, action)
            it.put("domain", usedDomain)
            it.put("subdomain", subDomain)

            it.put("requestingPackageName", packageName)
            it.put("requestingPackageSignature", hash)
            it.put("requestingDomain", requestingDomains)
            it.put(OccurrenceContext.contextKey, occurrenceContext)
            it.put("isRequestingPackageMapped", isRequestingPackageMapped)
            it.put("matchingAccountsNo", matchingAccountsNo)
            it.put("generatedPassword", isPassGenerated)
            // Constant true for every event sent from this function.
            it.put("usedAutofill", true)

            AnalyticsTracker.instance.trackWithProperties(Tracking.credentialsUsed, it)
            // Here the inner it is the action and shadows the JSONObject. The AARRR funnel is told
            // about the use only when an action was given, while the analytics event above is sent
            // either way.
            action?.let { AarrrTracking.trackCredentialsUsed(occurrenceContext, it) }
        }
    }
}

/**
 * The context property is always SETTINGS, whatever screen made the request.
 */
fun trackAutofillRequested() {
    invokeSafely(JSONObject()) {
        it.put(OccurrenceContext.contextKey, OccurrenceContext.SETTINGS)
        AnalyticsTracker.instance.trackWithProperties(autofillRequestedEvent, it)
    }
}

/**
 * The first-time-use and permission functions below each send a bare event with no properties.
 */
fun trackFtuShown() {
    AnalyticsTracker.instance.track(ftuShownEvent)
}

fun trackFtuReturnedToApp() {
    AnalyticsTracker.instance.track(ftuReturnedToAppEvent)
}

fun trackFtuNotNowClicked() {
    AnalyticsTracker.instance.track(ftuNotNowClickedEvent)
}

fun trackFtuCloseClicked() {
    AnalyticsTracker.instance.track(ftuCloseClickedEvent)
}

fun trackFtuAppsClicked() {
    AnalyticsTracker.instance.track(ftuAppsClickedEvent)
}

fun trackFtuAccessibilityClicked() {
    AnalyticsTracker.instance.track(ftuEnableAccessibilityClickedEvent)
}

fun trackFtuDisplayOverClicked() {
    AnalyticsTracker.instance.track(ftuEnabledDisplayOverClickedEvent)
}

fun trackAccessibilityPermissionGranted() {
    AnalyticsTracker.instance.track(accessibilityPermissionGrantedEvent)
}

fun trackDisplayOverPermissionGranted() {
    AnalyticsTracker.instance.track(displayOverPermissionGrantedEvent)
}

/**
 * The requesting domains are attached only when the list has at least one entry, so unlike
 * trackInvalidUsername an empty list is left out as well as a null one.
 */
fun trackAutofillCanceled(requestingDomains: List<String>?) {
    invokeSafely(JSONObject()) {
        if(!requestingDomains.isNullOrEmpty()){
            it.put("requestingDomain", requestingDomains)
        }
        AnalyticsTracker.instance.trackWithProperties(cancelAutofillEvent, it)
    }
}

fun trackAutofillActivated() {
    AnalyticsTracker.instance.track(autofillActivatedEvent)
}
