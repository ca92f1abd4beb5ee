/*
 * Sends security-status analytics events to the shared AnalyticsTracker, each with a small JSON
 * property object. Public track* entry points pick an event constant, and for change-password
 * flows an OccurrenceContext, then delegate to one of three payload builders (domain only, domain
 * plus context, or full credentials) or to the summary builder for score snapshots. Button clicks
 * go through trackSecurityStatusAction, which keys its payload by the enum's type string. The
 * object holds no mutable state, and the tracker is looked up again on every send.
 */
package com.brarilia.passwordmanager.securityStatus.tracking

import analytics.AnalyticsTracker
import analytics.EventData
import com.brarilia.passwordmanager.tracking.Tracking
import org.json.JSONException
import org.json.JSONObject

object SecurityStatusTracking {

    val TAG: String = SecurityStatusTracking::class.java.simpleName

    /**
     * Each constant's type string is the value sent under the "type" property when the matching
     * button is clicked, so changing a string changes what analytics receives for that button.
     */
    enum class SecurityStatusActionEnum(val type: String) {
        CHANGE_PASSWORD("changePassword"),
        DELETE_UNKNOWN("deleteUnknownRecord"),
        ADD_UNKNOWN("addUnknownAsAccount");

        /**
         * An instance property that has the same value on every constant;
         * trackSecurityStatusAction uses it as the JSON key.
         */
        val PROPERTY_NAME: String = "type"
    }

    val EVENT_CHANGE_PASSWORD_START: EventData = EventData("ChangePassword_start")
    val EVENT_CHANGE_PASSWORD_CHANGED: EventData = EventData("ChangePassword_changed")
    val EVENT_CHANGE_PASSWORD_ERROR: EventData = EventData("ChangePassword_error")
    val EVENT_SECURITY_STATUS_IGNORED: EventData = EventData("SecurityStatusIgnored")
    val EVENT_SECURITY_STATUS_UNIGNORED: EventData = EventData("SecurityStatusUnignored")
    val EVENT_SECURITY_STATUS_ACTION_BUTTON_CLICKED: EventData =
        EventData("SecurityStatusActionButtonClicked")
    val EVENT_SECURITY_STATUS_DISPLAY: EventData =
        EventData("SecurityStatusDisplay")
    val EVENT_SECURITY_STATUS_INITIALIZE: EventData =
        EventData("SecurityStatusInitialize")

    fun trackAddUnknownAccount() {
        trackSecurityStatusAction(SecurityStatusActionEnum.ADD_UNKNOWN)
    }

    fun trackChangePasswordAction() {
        val action: SecurityStatusActionEnum = SecurityStatusActionEnum.CHANGE_PASSWORD
        trackSecurityStatusAction(action)
    }

    /**
     * Marks the start of a change-password flow with context APP, while the generate-password,
     * credentials-used and credentials-edited events in this object pass CHANGE_PASSWORD.
     */
    fun trackChangePasswordStarted(domain: String, securityStatusCategory: String) {
        val openContext = Tracking.OccurrenceContext.APP
        val eventData = EVENT_CHANGE_PASSWORD_START
        trackOccurrenceEvent(domain, securityStatusCategory, openContext, eventData)
    }

    fun trackCredentialsUsed(
        domain: String,
        securityStatusCategory: String,
        action: Tracking.CredentialsUsedActions,
        generatedPassword: Boolean
    ) {
        val openContext = Tracking.OccurrenceContext.CHANGE_PASSWORD
        val eventData = Tracking.credentialsUsed
        trackCredentialsEvent(
            domain,
            securityStatusCategory,
            generatedPassword,
            action,
            openContext,
            eventData
        )
    }

    fun trackDeleteUnknownRecord() {
        val action: SecurityStatusActionEnum = SecurityStatusActionEnum.DELETE_UNKNOWN
        trackSecurityStatusAction(action)
    }

    /**
     * The payload gets five keys: the action's value under CredentialsUsedActions.actionKey,
     * domain, the context under OccurrenceContext.contextKey, securityStatusCategory and
     * generatedPassword. With Android's JSONObject, putting a null value removes that key, so a
     * null domain, context or category simply leaves it out of the payload.
     */
    fun trackCredentialsEvent(
        domain: String?,
        securityStatusCategory: String?,
        generatedPassword: Boolean,
        actions: Tracking.CredentialsUsedActions?,
        context: Tracking.OccurrenceContext?,
        event: EventData
    ) {
        val skJSONObject = JSONObject()
        try {
            skJSONObject.put(Tracking.CredentialsUsedActions.actionKey, actions!!.value)
            skJSONObject.put("domain", domain)
            skJSONObject.put(Tracking.OccurrenceContext.contextKey, context)
            skJSONObject.put("securityStatusCategory", securityStatusCategory)
            skJSONObject.put("generatedPassword", generatedPassword)

            // The send is reached only after every put has succeeded; a JSONException from any put
            // skips the send and is dropped, so the whole event is lost rather than sent in part.
            tracker.trackWithProperties(event, skJSONObject)
        } catch (ignored: JSONException) {
        }
    }

    /**
     * The smallest payload, holding only domain and category; it is used for the changed and error
     * outcomes of a change-password attempt.
     */
    fun trackDomainEvent(
        domain: String?,
        securityStatusCategory: String?,
        event: EventData
    ) {
        val skJSONObject = JSONObject()
        try {
            skJSONObject.put("domain", domain)
            skJSONObject.put("securityStatusCategory", securityStatusCategory)

            tracker.trackWithProperties(event, skJSONObject)
        } catch (ignored: JSONException) {
        }
    }

    /**
     * Builds the same payload as trackDomainEvent plus the occurrence context; callers in this
     * object pass either APP or CHANGE_PASSWORD.
     */
    fun trackOccurrenceEvent(
        domain: String?,
        securityStatusCategory: String?,
        context: Tracking.OccurrenceContext?,
        event: EventData
    ) {
        val skJSONObject = JSONObject()
        try {
            skJSONObject.put("domain", domain)
            skJSONObject.put(Tracking.OccurrenceContext.contextKey, context)
            skJSONObject.put("securityStatusCategory", securityStatusCategory)

            tracker.trackWithProperties(event, skJSONObject)
        } catch (ignored: JSONException) {
        }
    }

    fun trackGeneratePassword(domain: String, securityStatusCategory: String) {
        val openContext = Tracking.OccurrenceContext.CHANGE_PASSWORD
        val eventData = Tracking.generatePassword
        trackOccurrenceEvent(domain, securityStatusCategory, openContext, eventData)
    }

    fun trackChangePasswordChanged(domain: String, securityStatusCategory: String) {
        val eventData = EVENT_CHANGE_PASSWORD_CHANGED
        trackDomainEvent(domain, securityStatusCategory, eventData)
    }

    fun trackCredentialsEdited(domain: String, securityStatusCategory: String) {
        val openContext = Tracking.OccurrenceContext.CHANGE_PASSWORD
        val eventData = Tracking.credentialsEdited
        trackOccurrenceEvent(domain, securityStatusCategory, openContext, eventData)
    }

    fun trackChangePasswordError(domain: String, securityStatusCategory: String) {
        val eventData = EVENT_CHANGE_PASSWORD_ERROR
        trackDomainEvent(domain, securityStatusCategory, eventData)
    }

    /**
     * Shared by the display and initialize events, so both carry the same keys; the counts and the
     * score are sent exactly as passed in.
     */
    fun trackSecurityStatusSummary(
        eventKey: EventData,
        securityStatusScore: Int,
        totalAccounts: Int,
        accountsToImprove: Int,
        breached: Int,
        unsafeWebsite: Int,
        passwordStrength: Int,
        reusedPasswords: Int,
        breachChecksEnabled: Boolean
    ) {
        try {
            val skJSONObject = JSONObject()
            skJSONObject.put("licenseType", "")
            skJSONObject.put("securityStatusScore", securityStatusScore)
            skJSONObject.put("totalAccounts", totalAccounts)
            skJSONObject.put("accountsToImprove", accountsToImprove)
            skJSONObject.put("breached", breached)
            skJSONObject.put("unsafeWebsite", unsafeWebsite)
            skJSONObject.put("passwordStrength", passwordStrength)
            skJSONObject.put("reusedPasswords", reusedPasswords)
            skJSONObject.put("breachChecksEnabled", breachChecksEnabled)
            tracker.trackWithProperties(eventKey, skJSONObject)
        } catch (ignored: JSONException) {
        }
    }

    /**
     * Example: DELETE_UNKNOWN yields {"type":"deleteUnknownRecord"} under
     * SecurityStatusActionButtonClicked. All three action kinds share that one event and differ
     * only in this property.
     */
    fun trackSecurityStatusAction(action: SecurityStatusActionEnum?) {
        try {
            val skJSONObject = JSONObject()
            skJSONObject.put(action!!.PROPERTY_NAME, action.type)
            tracker.trackWithProperties(EVENT_SECURITY_STATUS_ACTION_BUTTON_CLICKED, skJSONObject)
        } catch (ignored: JSONException) {
        }
    }

    fun trackSecurityStatusDisplay(
        securityStatusScore: Int,
        totalAccounts: Int,
        accountsToImprove: Int,
        breached: Int,
        unsafeWebsite: Int,
        passwordStrength: Int,
        reusedPasswords: Int,
        breachChecksEnabled: Boolean
    ) {
        trackSecurityStatusSummary(
            EVENT_SECURITY_STATUS_DISPLAY,
            securityStatusScore,
            totalAccounts,
            accountsToImprove,
            breached,
            unsafeWebsite,
            passwordStrength,
            reusedPasswords,
            breachChecksEnabled
        )
    }

    /**
     * The argument is stored as a single string value and is not parsed into a nested object, so
     * receivers get the JSON text as one quoted string.
     */
    fun trackIgnoredWarnings(ignoreWarningJson: String) {
        try {
            val skJSONObject = JSONObject()
            skJSONObject.put("ignoredWarnings", ignoreWarningJson)
            tracker.trackWithProperties(EVENT_SECURITY_STATUS_IGNORED, skJSONObject)
        } catch (ignored: JSONException) {
        }
    }


    /**
     * Differs from trackSecurityStatusDisplay only in the event name, so the two snapshots can be
     * told apart downstream by event alone.
     */
    fun trackSecurityStatusInitialize(
        securityStatusScore: Int,
        totalAccounts: Int,
        accountsToImprove: Int,
        breached: Int,
        unsafeWebsite: Int,
        passwordStrength: Int,
        reusedPasswords: Int,
        breachChecksEnabled: Boolean
    ) {

        trackSecurityStatusSummary(
            EVENT_SECURITY_STATUS_INITIALIZE,
            securityStatusScore,
            totalAccounts,
            accountsToImprove,
            breached,
            unsafeWebsite,
            passwordStrength,
            reusedPasswords,
            breachChecksEnabled
        )
    }

    /**
     * Sends the event with no properties, unlike the ignored event, which carries the warning
     * list.
     */
    fun trackSecurityStatusUnignored() {
        tracker.track(EVENT_SECURITY_STATUS_UNIGNORED)
    }


    /**
     * Resolved through getInstance() on every access rather than stored, so each send uses
     * whatever instance that call returns at the time.
     */
    private val tracker: AnalyticsTracker
        get() = AnalyticsTracker.getInstance()
}
