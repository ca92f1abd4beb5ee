/*
 * Declares one access point for breach-related security data. It exposes password, website and
 * username breach repositories and an account-issues holder.
 */
package app.breach4

import com.brarilia.passwordmanager.securityStatus.dataLayer.AccountIssuesDataHolder
import com.brarilia.passwordmanager.securityStatus.dataLayer.PasswordBreachesDataRepo
import com.brarilia.passwordmanager.securityStatus.dataLayer.UsernameBreachesDataRepo
import com.brarilia.passwordmanager.securityStatus.dataLayer.WebsiteBreachesDataRepo

interface BreachDataSource {
    /**
     * Only this getter is nullable, so callers must handle a missing password-breach repository.
     */
    fun getPasswordBreaches(): PasswordBreachesDataRepo?
    fun getAccountIssues(): AccountIssuesDataHolder
    fun getWebsiteBreaches(): WebsiteBreachesDataRepo
    fun getUsernameBreaches(): UsernameBreachesDataRepo
}
