package app.listener

import app.authenticator.model.Authenticator2

/**
 * Told the outcome of AuthenticatorViewModel.handleDuplicate, and hands an authenticator id back to
 * the host.
 */
interface ListenerCallback {
    fun onDuplicateFound()
    fun onNoDuplicate(item: Authenticator2)
    fun returnAuthenticatorId(id: String?)
    fun onDifferentKeyFound(item: Authenticator2)
}
