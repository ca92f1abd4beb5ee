/*
 * Backs a list of accounts that share one kind of security issue. The list type picks which
 * LiveData set from the account-issues holder is shown, and the licensing state decides whether a
 * priority subset is offered. Ignore and dismiss write through at once but only set hasChanges.
 * applyChanges then restarts the issue calculation and reloads logins, so callers must invoke it
 * after edits for the lists to refresh.
 */
package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import app.di.AppComponentHolder
import app.securitystatus.AccountSecurityStatus
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.licensing.LicensingHelper
import com.brarilia.passwordmanager.securityStatus.fragments.ListType

class AccountIssuesViewModel(val listType: ListType) : ViewModel() {

    private val issuesHolder = AppComponentHolder.loginComponent.getAccountIssues()
    private val licensingRepo = AppComponentHolder.sessionComponent.licensingRepo
    /**
     * True when the current licenses grant pro benefits, as judged by LicensingHelper.
     */
    var premiumBenefits: LiveData<Boolean> =
        Transformations.map(licensingRepo.licensesLiveData) { licenses -> LicensingHelper.hasProBenefits(licenses) }
    /**
     * Each list type maps to exactly one set held by the issues holder.
     */
    var accountIssues: LiveData<Set<AccountSecurityStatus>> = AppComponentHolder.loginComponent.getAccountIssues().let { ah ->
        when (listType) {
            ListType.BREACHED_ACCOUNTS -> ah.breachedAccounts
            ListType.BREACHED_UNKNOWN -> ah.pendingAccounts
            ListType.UNSAFE_WEBSITES -> ah.aucAccounts
            ListType.PASSWORD_STRENGTH -> ah.weakAccounts
            ListType.REUSED_PASSWORD -> ah.reusedAccounts
            ListType.IGNORED_ACCOUNTS -> ah.ignoredAccounts
        }
    }
    var hasChanges: Boolean = false

    fun ignoreAccount(account: AccountSecurityStatus) {
        hasChanges = true
        AppComponentHolder.sessionComponent.accountsDataRepo.saveRecord(account.account, false)
    }

    fun dismissAccount(id: String) {
        hasChanges = true
        issuesHolder.dismissBreach(id)
    }


    /**
     * When premiumBenefits is true, null is returned. When it is false, or has no value yet, the
     * holder's priority accounts are returned.
     */
    fun getVisibleAccounts(): List<AccountSecurityStatus>? {
        return if (premiumBenefits.value == true) {
            null
        } else {
            //visible only when we don't have a pro license
            issuesHolder.priorityAccounts
        }
    }

    fun applyChanges() {
        if (hasChanges) {
            // Recalculation is started before the logins are reloaded.
            AppComponentHolder.loginComponent.getAccountIssues().startCalculation()
            VaultHelper.reloadLogins()
        }
    }


}
