package authenticators

import app.account.VaultAccount
import app.authenticator.model.Authenticator2

/**
 * What the authenticator list asks of its screen.
 */
interface AuthenticatorActionListener {
    /** Scrolls to the row of the authenticator the screen asked to show. */
    fun scrollToPositionDelayed(position: Int)

    /** The login this authenticator is linked to, if any. */
    fun getLinkedAccount(authenticator: Authenticator2): VaultAccount?

    /** A row was chosen while the list is shown for autofill. */
    fun onAutofillAuthenticatorClick(authenticator: Authenticator2)

    /** The row's copy button was tapped. */
    fun copyAuthenticatorCode(authenticator: Authenticator2)

    /** A row was tapped in the normal list. */
    fun onAuthenticatorClick(authenticator: Authenticator2)
}
