/*
 * Extension helpers on VaultAccount that pair an account with an authenticator entry and reduce a
 * domain to its leading label.
 */
package accountdomain

import com.brarilia.passwordmanager.utils.AppUtils
import app.account.VaultAccount
import app.authenticator.model.Authenticator2

/**
 * Case-insensitive match: the service may equal the host label, domain or key, and the username
 * must equal secondaryKey.
 */
fun VaultAccount.matchesAuth(auth: Authenticator2, hostLabel: String?): Boolean =
    (auth.service.equals(hostLabel, true) || auth.service.equals(domain, true) || auth.service.equals(key, true))
            && auth.username.equals(secondaryKey, true)

val VaultAccount?.accountDomain: String?
    get() = this?.domain.getHostLabel()

fun String?.getHostLabel(): String? {
    if (!(this.isNullOrEmpty())) {
        val normalizedURL = AppUtils.normalizeDomain(this)
        // A normalized value of "a.b" yields "a"; one without a dot gives a single part, so null.
        val host = normalizedURL.split('.').takeUnless { it.size < 2 }
        return host?.first()
    }
    return null
}
