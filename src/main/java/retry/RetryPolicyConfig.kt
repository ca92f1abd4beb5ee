package retry

import com.android.volley.DefaultRetryPolicy

/**
 * Volley retry policy for the OE API requests: initial timeout, retry count and backoff multiplier.
 */
class RetryPolicyConfig(timeoutMs: Int, maxRetries: Int, backoffMultiplier: Float) :
    DefaultRetryPolicy(timeoutMs, maxRetries, backoffMultiplier) {
    companion object {
        const val MAX_RETRY = 3
    }
}
