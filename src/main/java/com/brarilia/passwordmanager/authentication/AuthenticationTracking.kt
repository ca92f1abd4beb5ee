/*
 * Sends the app's authentication analytics events: login and registration, password-manager
 * registration, unlock, lock and their failure and drop-out variants. Each sender builds a fresh
 * JSONObject inside ExtensionUtils.invokeSafely, fills it with properties such as time spent,
 * method, type or cause, and passes it with one of the private EventData values to the
 * AnalyticsTracker singleton. classifyError turns an unlock failure exception into a short cause
 * string for trackUnlockFailed. trackPwmRegister and trackUnlockEvent record session info through
 * Tracking before they send their event.
 */
package com.brarilia.passwordmanager.authentication

import analytics.AnalyticsTracker
import analytics.EventData
import android.content.Context
import android.text.TextUtils
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.licensing.LicensingTracking
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.tracking.Tracking.OccurrenceContext
import com.brarilia.passwordmanager.utils.ExtensionUtils
import com.brarilia.passwordmanager.utils.error.PWMException
import com.lanretro.idsc.exception.AccountNotExistException
import com.lanretro.idsc.exception.AuthExpireException
import com.lanretro.idsc.exception.IdscException
import com.lanretro.idsc.exception.NAGUIDMismatchException
import com.lanretro.idsc.exception.PINInCorrectAttemptsExceededException
import com.lanretro.idsc.exception.PINInCorrectException
import com.lanretro.idsc.exception.ServerSideException
import com.lanretro.vault.exception.InvalidVaultPasswordException
import com.lanretro.vault.exception.VaultException
import com.lanretro.vault.exception.VaultNotFoundException
import java.io.IOException
import java.net.UnknownHostException
import org.json.JSONObject

/**
 * Event descriptors are created once per process and reused by every call, so each sender differs
 * only in the properties it attaches.
 */
private val oeLoginInitiated = EventData("OeLoginInitiated")
private val oeRegisterInitiated = EventData("OeRegisterInitiated")
private val oeLogin = EventData("OeLogin")
private val oeLoginFailed = EventData("OeLoginFailed")
private val oeLoginDropOut = EventData("OeLoginDropOut")
private val oeRegisterDropOut = EventData("OeRegisterDropOut")
private val oeRegisterFailed = EventData("OeRegisterFailed")
private val oeRegister = EventData("OeRegister")
private val pwmRegister = EventData("PwmRegister")
private val pwmRegisterUser = EventData("PwmRegister_User")
private val pwmRegisterInitiated = EventData("PwmRegisterInitiated")
private val pwmRegisterFailed = EventData("PwmRegisterFailed")
private val pwmRegisterDropOut = EventData("PwmRegisterDropOut")
private val unlockInitiated = EventData("UnlockInitiated")
private val unlockFailed = EventData("UnlockFailed")
private val unlockDropOut = EventData("UnlockDropOut")
private val unlock = EventData("Unlock")
private val logout = EventData("Logout")
private val lock = EventData("Lock")

const val weakPasswordMessage = "password too weak"

const val mismatchMessage = "confirmation does not match"

const val emptyPasswordMessage = "empty password"

fun trackUnlockDropOut(context: OccurrenceContext, timeSpent: Long, cause: String) {
    ExtensionUtils.invokeSafely(JSONObject()) { json ->
        json.put("time spent", timeSpent)
        // The occurrence context goes under the shared key from OccurrenceContext, the same key
        // the unlock initiated, failed and success events use.
        json.put(OccurrenceContext.contextKey, context)
        json.put("cause", cause)

        AnalyticsTracker.getInstance().trackWithProperties(unlockDropOut, json)
    }
}

/** Maps an authentication error to the cause reported in tracking events. */
private fun classifyError(error: Throwable?): String? {
    // The first matching branch wins, so a subclass listed after its parent gets the parent's
    // label. UnknownHostException comes before IOException, but both map to "NetworkingError". A
    // null error matches no branch and gives null. The two PWMException cases return the
    // exception's own message, which may itself be null.
    return when {
        error is IdscException -> "VaultError"
        error is VaultException -> "VaultError"
        error is InvalidVaultPasswordException -> "Bad password"
        error is PINInCorrectException -> "Bad password"
        error is PINInCorrectAttemptsExceededException -> "Bad password"
        error is VaultNotFoundException -> "unauthorized"
        error is AuthExpireException -> "unauthorized"
        error is NAGUIDMismatchException -> "unauthorized"
        error is AccountNotExistException -> "unauthorized"
        error is ServerSideException -> "service_unavailable"
        error is UnknownHostException -> "NetworkingError"
        error is IOException -> "NetworkingError"
        error is PWMException.BadPasswordException -> error.message
        error is PWMException.NetworkException -> error.message
        else -> null
    }
}

fun trackLock() {
    AnalyticsTracker.getInstance().track(lock)
}

fun trackOEAuthInitiated(isLogin: Boolean, authType: String) {
    ExtensionUtils.invokeSafely(JSONObject()) { json ->
        json.put("type", authType)
        // isLogin chooses between the login and register variants, so both flows share one
        // property layout.
        AnalyticsTracker.getInstance().trackWithProperties(
            if (isLogin) oeLoginInitiated else oeRegisterInitiated, json
        )
    }
}

fun trackOeAuth(isLogin: Boolean, type: String, timeSpent: Long) {
    ExtensionUtils.invokeSafely(JSONObject()) { json ->
        json.put("type", type)
        json.put("time spent", timeSpent)
        AnalyticsTracker.getInstance().trackWithProperties(
            if (isLogin) oeLogin else oeRegister, json
        )
    }
}

fun trackOeAuthFailed(error: AuthErrorEventProperties) {
    ExtensionUtils.invokeSafely(JSONObject()) { json ->
        if (!TextUtils.isEmpty(error.getDisplayErrorTitle())) {
            json.put("cause", error.getDisplayErrorTitle())
        }
        json.put("type", error.getAuthTypeName())
        json.put("errorDescription", error.description)
        json.put("errorName", error.errorTitle)
        json.put("errorCode", error.errorCode)
        AnalyticsTracker.getInstance().trackWithProperties(
            if (error.isLogin) oeLoginFailed else oeRegisterFailed, json
        )
    }
}

fun trackPwmRegister(context: Context, timeSpent: Long) {
    // Session info is recorded first with the second argument true and a FREE license, because a
    // freshly registered user has no paid license yet.
    Tracking.trackSessionInfo(context, true, LicensingTracking.LicenseType.FREE)
    ExtensionUtils.invokeSafely(JSONObject()) { json ->
        json.put("time spent", timeSpent)
        AnalyticsTracker.getInstance().trackWithProperties(pwmRegister, json)
    }
}

fun trackPwmRegisterDropOut(timeSpent: Long) {
    ExtensionUtils.invokeSafely(JSONObject()) { json ->
        json.put("time spent", timeSpent)
        AnalyticsTracker.getInstance().trackWithProperties(pwmRegisterDropOut, json)
    }
}

fun trackPwmRegisterFailed(cause: String) {
    ExtensionUtils.invokeSafely(JSONObject()) { json ->
        json.put("cause", cause)
        AnalyticsTracker.getInstance().trackWithProperties(pwmRegisterFailed, json)
    }
}

fun trackPwmRegisterInitiated() {
    AnalyticsTracker.getInstance().track(pwmRegisterInitiated)
}

fun trackPwmUserRegister(timeSpent: Long) {
    ExtensionUtils.invokeSafely(JSONObject()) { json ->
        json.put("time spent", timeSpent)
        AnalyticsTracker.getInstance().trackWithProperties(pwmRegisterUser, json)
    }
}

fun trackUnlockEvent(context: OccurrenceContext, method: String, timeSpent: Long, licenseType: LicensingTracking.LicenseType) {
    // Uses the application instance rather than a caller's context, with the license type the
    // caller supplies.
    Tracking.trackSessionInfo(PManagerApplication.instance, true, licenseType)
    ExtensionUtils.invokeSafely(JSONObject()) { json ->
        json.put(OccurrenceContext.contextKey, context)
        json.put("method", method)
        json.put("time spent", timeSpent)
        AnalyticsTracker.getInstance().trackWithProperties(unlock, json)
    }
}

fun trackUnlockFailed(context: OccurrenceContext, method: String, errorCause: Throwable?) {
    ExtensionUtils.invokeSafely(JSONObject()) { json ->
        json.put("method", method)
        json.put(OccurrenceContext.contextKey, context)
        val error = classifyError(errorCause)
        // When the error is unclassified, "cause_error" is left out instead of being sent as null.
        if (error != null) {
            json.put("cause_error", error)
        }
        // This runs after the classified cause, and JSONObject.put replaces an existing key, so
        // fingerprint unlocks always report "fingerprint". For example, method "fingerprint" with
        // an InvalidVaultPasswordException sends "fingerprint", not "Bad password".
        if (method == "fingerprint") {
            json.put("cause_error", "fingerprint")
        }
        AnalyticsTracker.getInstance().trackWithProperties(unlockFailed, json)
    }
}

fun trackUnlockInitiated(context: OccurrenceContext, method: String) {
    ExtensionUtils.invokeSafely(JSONObject()) { json ->
        json.put("method", method)
        json.put(OccurrenceContext.contextKey, context)
        AnalyticsTracker.getInstance().trackWithProperties(unlockInitiated, json)
    }
}
