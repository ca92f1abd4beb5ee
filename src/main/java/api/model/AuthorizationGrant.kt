/*
 * Request body for an OAuth-style token grant, mapped to snake_case JSON keys through Gson; only
 * grantType is required.
 */
package api.model

import com.google.gson.annotations.SerializedName

/**
 * Every optional field defaults to null, so a grant fills in only the fields its grant type uses,
 * and Gson leaves null fields out of the JSON unless serializeNulls is on.
 */
data class AuthorizationGrant(

    @SerializedName("grant_type")
    val grantType: String,

    @SerializedName("client_id")
    val clientId: String? = null,

    @SerializedName("refresh_token")
    val refreshToken: String? = null,

    @SerializedName("username")
    val userName: String? = null,

    @SerializedName("password")
    val password: String? = null,

    @SerializedName("captcha")
    val captcha: String? = null,

    @SerializedName("captcha_id")
    val captchaID: String? = null,

    @SerializedName("partner")
    val partner: String? = null,

    @SerializedName("code")
    val code: String? = null,

    @SerializedName("token")
    val token: String? = null,

    @SerializedName("redirect_uri")
    val redirectUri: String? = null

)
