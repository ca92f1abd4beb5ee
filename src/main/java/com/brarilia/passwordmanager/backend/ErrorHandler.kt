/*
 * Central handling for failed backend requests, returning the status code or 520 when none is
 * known. A 401 reads "error_code" from the body to pick a logout type, then posts a LogoutInfo
 * event if anything subscribes, otherwise refreshes the token for the bad-token case or logs out.
 * A 403 whose error_code is "old_client_version" launches the required-update screen. Other codes
 * are only returned.
 */
package com.brarilia.passwordmanager.backend

import app.logout.LogoutInfo
import com.android.volley.VolleyError
import com.brarilia.common.backend.VolleyErrors
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.activities.UpdateActivity
import com.brarilia.passwordmanager.logout.LogoutUtils
import com.brarilia.passwordmanager.userAccount.user.UserDataManager
import de.greenrobot.event.EventBus
import org.json.JSONException
import org.json.JSONObject
import settings.SettingsStore
import timber.log.Timber
import java.util.concurrent.ExecutionException

object ErrorHandler {

    /**
     * Stands in as the status code whenever no network response is available.
     */
    private const val UNKNOWN_TOKEN_EXPIRED = 520

    internal fun handleUpdateRequired(statusCode: Int, errorResponse: String?) {
        errorResponse?.let { responseStr ->
            val errorCode = responseStr.runCatching { JSONObject(this).optString("error_code") }.getOrNull()
            if (statusCode == 403 && errorCode == "old_client_version") {
                UpdateActivity.launchForRequiredUpdate(PManagerApplication.instance)
            }
        }
    }

    internal fun handleVolleyError(volleyError: VolleyError) {
        val errorMsg = VolleyErrors.getErrorMessage(volleyError)
        // With no network response the code becomes 520, which never matches 403, so nothing is
        // launched.
        handleUpdateRequired(volleyError.networkResponse?.statusCode ?: UNKNOWN_TOKEN_EXPIRED, errorMsg)
    }

    private fun parseLogoutReason(e: VolleyError?): Pair<LogoutUtils.LogoutType, String?> {
        var logoutType = LogoutUtils.LogoutType.UNKNOWN_TOKEN_EXPIRED
        var errorCode: String? = null
        try {
            // errorMessage is the error_code value, not the raw body; optString gives "" for a
            // missing key, which matches no case and keeps UNKNOWN_TOKEN_EXPIRED.
            val errorMessage = e?.networkResponse?.data?.toString(Charsets.UTF_8)?.let {
                errorCode = JSONObject(it).optString("error_code")
                errorCode
            }
            when (errorMessage) {
                "token mismatch" -> logoutType = LogoutUtils.LogoutType.MISMATCH_AUTH_TOKENS
                "invalid_token" -> logoutType = LogoutUtils.LogoutType.UNAUTHORIZED_OE_TOKEN
                "unauthorized bad token" -> logoutType = LogoutUtils.LogoutType.UNAUTHORIZED_TOKEN
            }
        } catch (ignored: JSONException) {}

        return Pair(logoutType, errorCode)
    }


    fun handleRequestFailure(e: VolleyError?): Int {
        Timber.w("request failed, ${e?.message}")
        val code = e?.networkResponse?.statusCode ?: UNKNOWN_TOKEN_EXPIRED

        when (code) {
            401 -> {
                val (logoutType, logoutMessage) = parseLogoutReason(e)

                // A subscriber takes over completely: no token refresh or logout happens here in
                // that case.
                if (EventBus.getDefault().hasSubscriberForEvent(LogoutInfo::class.java)) {
                    EventBus.getDefault().post(LogoutInfo(logoutType, logoutMessage))
                } else {
                    when (logoutType) {
                        LogoutUtils.LogoutType.UNAUTHORIZED_TOKEN -> {
                            val authToken = UserDataManager()
                                .refreshAuthToken(PManagerApplication.instance)?.data?.authToken

                            // A null or empty refreshed token means the refresh failed, so the
                            // user is logged out; otherwise the new token replaces the stored one.
                            if (authToken.isNullOrEmpty()) {
                                LogoutUtils.logout(PManagerApplication.instance, logoutType, logoutMessage)
                            } else {
                                SettingsStore.setAuthToken(authToken)
                            }
                        }

                        else -> {
                            LogoutUtils.logout(PManagerApplication.instance, logoutType, logoutMessage)
                        }
                    }
                }
            }
            403 -> {
                val errorMsg = VolleyErrors.getErrorMessage(e)
                handleUpdateRequired(code, errorMsg)
            }
        }
        // The code is returned for every status, including unhandled ones such as 500.
        return code
    }

    /**
     * Uses [handleRequestFailure] for errors with [VolleyError]
     * @return the status code, or 520 when it can't be determined
     */
    fun handleExecutionFailure(e: ExecutionException?): Int {
        Timber.w("request failed, ${e?.message}")
        // Only a VolleyError cause carries a status; any other cause, or none, gives 520.
        e?.cause?.let {
            Timber.w("ExecutionException, $it -- ${e.message}")
            return when (it) {
                is VolleyError -> handleRequestFailure(it)
                else -> UNKNOWN_TOKEN_EXPIRED
            }
        }
        return UNKNOWN_TOKEN_EXPIRED
    }
}
