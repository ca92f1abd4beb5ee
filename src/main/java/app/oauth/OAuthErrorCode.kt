package app.oauth

/**
 * Posted when creating the user fails: 45 for an existing account, 47 for a password that is too
 * weak, otherwise the unknown backend error code.
 */
data class OAuthErrorCode(val errorCode: Int)
