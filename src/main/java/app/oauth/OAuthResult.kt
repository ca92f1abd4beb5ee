/*
 * Posted on EventBus by OAuthManager; error set only on failure.
 */
package app.oauth

import com.android.volley.VolleyError

data class OAuthResult(val success: Boolean, val error: VolleyError? = null)
