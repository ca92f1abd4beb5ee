/*
 * Wraps an authenticator as a sortable list entry that yields its current one-time code, with its
 * sort keys taken from a linked vault account when one is found.
 */
package totp

import app.account.VaultAccount
import app.authenticator.model.Authenticator
import app.di.AppComponentHolder
import app.sort.SortKeyed
import auth.otp.TotpGenerator

class TotpEntry<T : Authenticator>(authenticator: T, var overrideData: VaultAccount? = null) :
    SortKeyed {
    private val totp = TotpGenerator(authenticator.key)
    val authenticatorId = authenticator.id
    private val label: String
    private val username: String

    // Prefer values from VaultAccount first, falling back to the authenticator's own
    init {
        // Without a passed account, the repository is searched by authenticator id, and the names
        // below come from that account when one is found, otherwise from the authenticator.
        overrideData = overrideData ?: AppComponentHolder.getSessionComponent().accountsDataRepo.findAccountByAuthenticatorId(authenticator.id)
        label = (overrideData?.secondaryKey ?: authenticator.username)
        username = (overrideData?.key ?: authenticator.service)
    }

    override val key: String
        get() = username
    override val secondaryKey: String
        get() = label

    /**
     * Any failure in code generation returns an empty string.
     */
    fun currentTotp(): String = try {
        totp.generate()
    } catch (e: Exception) {
        ""
    }
}
