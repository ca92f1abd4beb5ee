/*
 * Connects the app to the Connect backend. registerWithConnect picks a partner group from setup
 * and license state, derives the Connect URL from the backend base URL and initialises
 * ConnectClient. It then tries to move a legacy token from AuthTokenStore into Connect's store,
 * registers the device anonymously when there is none, and schedules the live ping once setup is
 * complete. ConnectClient.init runs before ensureConnectToken, which reads and writes the client's
 * stored token.
 */
package com.brarilia.passwordmanager.authentication

import android.content.Context
import android.util.Log
import api.model.OAuthToken
import api.model.Result2
import app.di.AppComponentHolder
import com.brarilia.common.backend.BackendEnvironment
import com.brarilia.common.backend.LivePingWorker
import com.brarilia.common.id.HardwareIdentifiers
import com.brarilia.connect.ConnectClient
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.licensing.LicensingHelper
import jwt.JwtUtility

fun extractAguid(oeToken: String): String {
    // Any decoding failure, a null body or a missing claim gives an empty string rather than an
    // exception.
    return runCatching {
        JwtUtility.decodeJwtBody(oeToken)?.getString("aguid")
    }.getOrNull().orEmpty()
}

fun registerWithConnect(context: Context) {
    val licenses = AppComponentHolder.getSessionComponent().licensingRepo
    // The licenses LiveData value is read once. If it has not loaded yet, hasProBenefits gets a
    // null or stale value and the regular group is used.
    val partnerGroup =
        if (AppPreferences.isSetupComplete(context) && LicensingHelper
                .hasProBenefits(licenses.licensesLiveData.value)
        ) {
            "pasm0"        // pro
        } else {
            "pass0"        // regular
        }
    // Removes "android/v" followed by one digit and any trailing slashes. A base URL ending in
    // "android/v3/" loses that whole suffix.
    val connectUrl = BackendEnvironment.sslBaseUrl.replace("android/v\\d/*".toRegex(), "")
    val partnerId = context.getString(R.string.partner)
    val clientId = context.getString(R.string.client_id)
    val clientSecret = context.getString(R.string.client_secret)

    ConnectClient.init(
        context,
        connectUrl, partnerId, clientId, clientSecret,
        partnerGroup, "passm",
        HardwareIdentifiers.getHardwareIdOfType(
            context,
            HardwareIdentifiers.ID_TYPE.BRARILIA
        ),
        false
    )
    // Anonymous registration happens only when Connect has no token and no legacy token could be
    // migrated.
    if (!ensureConnectToken()) {
        registerDeviceToConnect()
    }
    if(AppPreferences.isSetupComplete(context)){
        startLivePingWorker(context)
    }
}

/**
 * @return true when no token is stored or the stored token was granted by authorization code
 */
val isAuthCodeGrant: Boolean
    get() {
        val token = ConnectClient.getStoredToken()
        return token == null || token.grantType == "authorization_code"
    }

fun ensureConnectToken(): Boolean {
    if (ConnectClient.hasStoredToken()) return true

    // The permanent token is preferred. The anonymous token is used only if the permanent one is
    // empty, and token stays null when both are empty.
    val token = AuthTokenStore.getPermanentToken().ifEmpty {
        AuthTokenStore.getAnonymousPermToken().takeIf { it.isNotEmpty() }
    }
    if (token != null) {
        val connectPasswordToken = OAuthToken(
            token,
            AuthTokenStore.getRefreshToken(),
            AuthTokenStore.getExpiresIn(),
            "Bearer", "*", "",
            if (AuthTokenStore.getAnonymousPermToken().isNotEmpty())
                "password"
            else
                "authorization_code"
        )
        ConnectClient.tokenPersist.save(connectPasswordToken)
        // The legacy store is cleared after saving, so later calls return early at the
        // hasStoredToken check.
        AuthTokenStore.clearAll()
        return true
    }
    return false
}

fun registerDeviceToConnect() {
    ConnectClient.registerAnonymously { connectResponse ->
        if (connectResponse is Result2.Error) {
            // Failure is only logged. No retry happens here, and the caller is not told.
            Log.w("registerWithConnect", "could not register device on Connect ${connectResponse}")
        } else if (connectResponse is Result2.Success) {
        }
    }
}


fun startLivePingWorker(context: Context) {
    LivePingWorker.scheduleLivePing(context,false)
}
