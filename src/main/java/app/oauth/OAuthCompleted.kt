/*
 * Describes a finished OAuth attempt; error fields default to null.
 */
package app.oauth

data class OAuthCompleted(
    val authType: String?,
    val isLogin: Boolean,
    val errorCode: Int? = null,
    val errorTitle: String? = null,
    val errorDescription: String? = null
)
