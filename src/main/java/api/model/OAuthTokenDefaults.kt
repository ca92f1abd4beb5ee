/*
 * Holds one shared token with empty strings and zero expiry, exposed to Java as a static field.
 */
package api.model

object OAuthTokenDefaults {

    @JvmStatic val defaultToken = OAuthToken(
            accessToken = "",
            refreshToken = "",
            expiresIn = 0,
            tokenType = "",
            scope = "",
            deviceToken = "",
            grantType = ""
    )
}
