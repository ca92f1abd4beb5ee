/*
 * Callbacks a host implements to follow an authentication flow and to supply the SSO fragment's
 * configuration.
 */
package com.brarilia.passwordmanager.authentication

import com.brarilia.oauth2.model.UserProfile

interface AuthListener {
    fun onConnectError(connectErrorEvent: AuthEvent.ConnectError)
    fun onSignedIn(user: UserProfile)
    fun onAuthStarted()
    fun getUiState(): SSOFragment.Config
}
