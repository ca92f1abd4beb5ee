/*
 * Carries one flag saying whether starting the OAuth flow succeeded.
 */
package app.oauth

data class OAuthFlowInitialized(val success: Boolean)
