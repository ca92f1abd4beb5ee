package app.viewmodel

import app.securitystatus.AccountSecurityStatus

/**
 * isIgnored is true only for states built from the ignored-accounts set.
 */
class AccountSecurityState internal constructor(
    val accountSecurityLevel: AccountSecurityStatus, public val isIgnored: Boolean
) {
    /**
     * Fixed once at construction from accountKey.
     */
    val accountId: String = accountSecurityLevel.accountKey

}
