package app.net

import app.authenticator.model.Authenticator2
import app.di.AppComponentHolder

/**
 * Finds the authenticator linked to the login an OTP request names; null when none is linked.
 */
object AccountStore {
    fun getAuthenticator(accountId: String): Authenticator2? =
        AppComponentHolder.getSessionComponent().authenticatorsDataRepo.getAuthenticatorForAccount(accountId)
}
