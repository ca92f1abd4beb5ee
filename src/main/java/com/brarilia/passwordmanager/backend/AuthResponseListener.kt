/*
 * Volley listener for auth requests. A 200 or 201 response that has data stores the user's key,
 * verify key and file key in SettingsStore, then calls onSuccess with the isLogin flag. Other
 * responses and transport errors go to onError, and transport errors are also passed to
 * ErrorHandler's update-required check.
 */
package com.brarilia.passwordmanager.backend

import com.android.volley.Response
import com.android.volley.VolleyError
import com.brarilia.common.backend.VolleyErrors
import com.brarilia.passwordmanager.backend.models.PMAuthResponse
import settings.SettingsStore
import timber.log.Timber
import java.lang.ref.SoftReference
import java.util.Locale

class AuthResponseListener(listener: AuthCallback, private val isLogin: Boolean = false) : Response.Listener<PMAuthResponse>, Response.ErrorListener {
    private val tag = AuthResponseListener::class.java.simpleName
    /**
     * Soft reference, so the callback may be cleared; get() then returns null and each
     * notification is silently skipped.
     */
    private var listenerRef = SoftReference(listener)

    override fun onResponse(response: PMAuthResponse) {
        // Only 200 and 201 count as success; a 204 with status "No Content" is reported as "[204]
        // No Content".
        if (response.statusCode != 200 && response.statusCode != 201) {
            val errorMsg = String.format(Locale.ENGLISH, "[%d] %s", response.statusCode, response.status)
            listenerRef.get()?.onError(response.statusCode, errorMsg)
            return
        }
        response.data?.apply {
            user.run {
                // Keys are saved before onSuccess so the callback can already read them from
                // SettingsStore.
                SettingsStore.setKey(key)
                SettingsStore.setVerifyKey(verifyKey)
                SettingsStore.setFileKeyBackend(fileKey)
            }

            listenerRef.get()?.onSuccess(response, isLogin)
        }
            ?: listenerRef.get()?.onError(response.statusCode, "Error parsing response")
    }

    override fun onErrorResponse(error: VolleyError) {
        Timber.e("onErrorResponse $error")

        val code = VolleyErrors.getStatusCode(error)
        val errorMsg = VolleyErrors.getErrorMessage(error)
        listenerRef.get()?.onError(code, errorMsg)

        // Runs after the callback, so a 403 "old_client_version" opens the update screen even if
        // the caller handled the error.
        ErrorHandler.handleUpdateRequired(code, errorMsg)
    }
}
