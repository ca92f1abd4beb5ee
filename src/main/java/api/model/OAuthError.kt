/*
 * Gson holder for an OAuth error response: the error code and its description, both null when
 * absent.
 */
package api.model

import com.google.gson.annotations.SerializedName

class OAuthError {
    @SerializedName("error")
    var error: String? = null

    @SerializedName("error_description")
    var errorDescription: String? = null
}
