/*
 * Converts OTP notification data between Intent or Bundle extras and OtpRequest objects, and logs
 * OTP analytics events. putOtpRequestExtras writes five keys, and intentToOtpRequest reads the
 * same keys back, so the key strings in both functions must stay identical. intentToOtpRequest
 * also removes those extras, so calling it again on the same Intent returns null.
 */
package com.brarilia.passwordmanager.notifications

import analytics.EventData
import android.content.Intent
import android.os.Bundle
import com.brarilia.passwordmanager.backend.models.OTPApprovalRequest
import com.brarilia.passwordmanager.backend.models.OTPApprovalRequestEvent
import com.brarilia.passwordmanager.backend.models.OTPApprovalRequestPayload
import com.brarilia.passwordmanager.backend.models.OtpRequest
import com.brarilia.passwordmanager.tracking.logEvent

/**
 * Returns null unless both the account id and the message id extras are present. A missing domain
 * or device becomes an empty string, and a missing approve flag becomes false.
 */
fun Intent.intentToOtpRequest(): OtpRequest? {
    val accountId = getStringExtra("extra_notification_account_id")
    val messageId = getStringExtra("extra_noficiation_message_id")
    val domain = getStringExtra("extra_notification_domain").orEmpty()
    val device = getStringExtra("extra_notification_device").orEmpty()
    val requestApproval = getBooleanExtra("extra_notification_is_approve", false)

    // The extras are removed after being read, so a second call on this Intent finds no ids and
    // returns null.
    removeExtra("extra_notification_account_id")
    removeExtra("extra_noficiation_message_id")
    removeExtra("extra_notification_domain")
    removeExtra("extra_notification_device")
    removeExtra("extra_notification_is_approve")

    if (accountId != null && messageId != null) {
        return OTPApprovalRequest(
            id = messageId,
            event = OTPApprovalRequestEvent(
                payload = OTPApprovalRequestPayload(
                    accountId = accountId,
                    domain = domain,
                    device = device,
                    requestApproval = requestApproval
                )
            )
        )
    }

    return null
}

/**
 * Builds the event data from the request and sends it through logEvent, with extras merged in
 * after the defaults.
 */
fun OtpRequest.trackOtpEvent(event: EventData, extras: Map<String, Any?>? =  null) {
    // A request with callback set is reported as "autofill"; any other request is reported as
    // "manual".
    val otpType = if (callback) "autofill" else "manual"
    val trackData = mutableMapOf<String, Any?>(
        "otpType" to otpType,
        "domain" to domain
    )
    // putAll runs after the defaults, so an extras entry such as "domain" to "x" replaces the
    // request's own domain in the logged data.
    if (extras!= null) {
        trackData.putAll(extras)
    }

    logEvent(event, trackData)
}

/**
 * A null request leaves the Bundle unchanged. The Bundle is returned so calls can be chained.
 */
fun Bundle.putOtpRequestExtras(request: OtpRequest?): Bundle {
    if (request != null) {
        putString("extra_noficiation_message_id", request.requestId)
        putString("extra_notification_account_id", request.accountId)
        putString("extra_notification_domain", request.domain)
        putString("extra_notification_device", request.device)
        // The request's callback value is stored under the approve key, which intentToOtpRequest
        // reads back as requestApproval.
        putBoolean("extra_notification_is_approve", request.callback)
    }
    return this
}
