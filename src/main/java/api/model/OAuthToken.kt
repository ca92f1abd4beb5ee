/*
 * Gson-mapped OAuth token response, with each field bound to its snake_case key. The first six
 * fields are read-only. grantType and date are the only mutable fields, and date defaults to 0
 * when not passed.
 */
package api.model

import com.google.gson.annotations.SerializedName

data class OAuthToken(@SerializedName("access_token") val accessToken: String,
                      @SerializedName("refresh_token") val refreshToken: String,
                      @SerializedName("expires_in") val expiresIn: Long,
                      @SerializedName("token_type") val tokenType: String,
                      @SerializedName("scope") val scope: String,
                      @SerializedName("device_token") val deviceToken: String,
                      @SerializedName("grant_type") var grantType: String,
                      @SerializedName("date") var date: Long = 0) {
}
