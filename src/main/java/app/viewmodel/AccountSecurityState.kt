package app.viewmodel

import app.securitystatus.AccountSecurityStatus

/**
 * isActive is true only for states built from the ignored-accounts set.
 */
class AccountSecurityState internal constructor(
    val accountSecurityLevel: AccountSecurityStatus, public val isActive: Boolean
) {
    /**
     * Fixed once at construction from accountKey.
     */
    val accountId: String = accountSecurityLevel.accountKey

}
