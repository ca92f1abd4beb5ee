/*
 * ViewModel for one security-status list: it picks the account set matching listType and derives
 * whether pro benefits are held from the licensing purchases. Teaser accounts are offered only
 * when that flag is not true. Ignoring an account or deleting another breach sets
 * syncAccountsOnExit, and syncData later starts account and content synchronization only if that
 * flag was set.
 */
package com.brarilia.passwordmanager.securityStatus.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import app.di.core.Injector
import com.brarilia.passwordmanager.licensing.LicensingHelper
import com.brarilia.passwordmanager.licensing.LicensingRepo
import com.brarilia.passwordmanager.securityStatus.dataLayer.AccountIssuesDataHolder
import com.brarilia.passwordmanager.securityStatus.fragments.ListType
import com.brarilia.passwordmanager.securityStatus.fragments.ListType.*
import com.brarilia.passwordmanager.securityStatus.models.AccountSecurityLevel
import org.jetbrains.anko.doAsync

class SecurityStatusListViewModel(val listType: ListType): ViewModel() {
    val accountIssuesDataHolder: AccountIssuesDataHolder = Injector.securityStatusComponent().accountIssuesDataHolder()
    val licensingRepo: LicensingRepo = Injector.benefitsComponent().licensing()
    /**
     * Transformations.map produces a value only once the source emits while observed, so this can
     * still be null when read.
     */
    var hasProBenefits: LiveData<Boolean> = Transformations.map(licensingRepo.purchases()) { LicensingHelper.haveProBenefits(it) }
    // The holder is fetched from the component again here rather than reusing accountIssuesDataHolder
    var accountsLiveData: LiveData<Set<AccountSecurityLevel>> =
            when (listType) {
                // The when has no else branch, so adding a ListType constant won't compile until
                // it is mapped here.
                BREACHED_ACCOUNTS   -> Injector.securityStatusComponent().accountIssuesDataHolder().breachedAccounts()
                UNSAFE_WEBSITES     -> Injector.securityStatusComponent().accountIssuesDataHolder().insecureWebsites()
                PASSWORD_STRENGTH   -> Injector.securityStatusComponent().accountIssuesDataHolder().weakPasswords()
                REUSED_PASSWORD     -> Injector.securityStatusComponent().accountIssuesDataHolder().reusedPasswords()
                IGNORED_ACCOUNTS    -> Injector.securityStatusComponent().accountIssuesDataHolder().ignoredIssues()
                BREACHED_UNKNOWN    -> Injector.securityStatusComponent().accountIssuesDataHolder().otherBreaches()
            }

    var syncAccountsOnExit = false

    fun getTeaseAccounts(): List<AccountSecurityLevel>? {
        // Only an explicit true returns null; a null value (not yet emitted) falls to else and
        // yields teaser accounts.
        return when (hasProBenefits.value) {
            true -> null
            else -> accountIssuesDataHolder.teaseAccounts()
        }

    }

    fun syncData() {
        // The flag is not reset after syncing, so each later call syncs again.
        if (syncAccountsOnExit) {
            Injector.securityStatusComponent().accountIssuesDataHolder().triggerAccountsSynchronization()
            Injector.appComponent.dataSync().syncContent(roomSync = false,sync = true)
        }
    }

    fun applyIgnoreStatus(account: AccountSecurityLevel) {
        doAsync {
            // Set before the toggle call, so sync is still requested if the toggle fails.
            syncAccountsOnExit = true
            Injector.benefitsComponent().toggleIgnoreStatus().toggleDataLeakedAccountIgnoring(account.uuid, false)
        }
    }

    fun deleteOtherBreach(id: String) {
        syncAccountsOnExit = true
        accountIssuesDataHolder.deleteOtherBreach(id)
    }
}
