/*
 * Volley retry policy with a 5000 ms timeout, up to 3 retries and a backoff multiplier of 1.0, but
 * an AuthFailureError carrying status 401 or 403 is rethrown at once, so rejected credentials are
 * never resent.
 */
package com.brarilia.passwordmanager.backend

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError
import timber.log.Timber

class AuthRetryPolicy : DefaultRetryPolicy(timeoutMs, maxRetries, backoffMultiplier) {
    companion object {
        private val TAG: String = AuthRetryPolicy::class.java.simpleName
        val timeoutMs = 5000
        private const val maxRetries = 3
        /**
         * DefaultRetryPolicy adds timeout times multiplier on each retry, so 1.0 doubles it: 5000,
         * 10000, 20000, 40000 ms.
         */
        private const val backoffMultiplier = 1.0f
    }

    @Throws(VolleyError::class)
    override fun retry(e: VolleyError) {
        Timber.tag(TAG).w("retry, volleyError: $e")
        if (e is AuthFailureError) {
            val networkResponse = e.networkResponse
            if (networkResponse != null) {
                val statusCode = networkResponse.statusCode
                // Throwing ends the retry loop and Volley delivers this error to the request's
                // error listener.
                if (statusCode == 401 || statusCode == 403) throw e
            }
        }
        super.retry(e)
    }
}
