/*
 * Tracks the security state of one account by merging three issue sources into statusLiveData: the
 * full issue map, the ignored set and the pending-breach set. Each state change filters the
 * account history repository again and posts the matching entries to historyEntries. deleteAccount
 * and ignoreAccount act on the current state. The effect of an ignore reaches the vault only after
 * reloadLoginsIfChanged.
 */
package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import app.account.Credential
import app.di.AppComponentHolder
import app.securitystatus.AccountSecurityStatus
import com.brarilia.passwordmanager.data.dataRepos.AccountHistoryDataRepo
import com.brarilia.passwordmanager.data.dataRepos.AccountsDataRepo
import com.brarilia.passwordmanager.data.vault.VaultHelper

class AccountStatusViewModel(private val id: String) : ViewModel() {

    val accountsLiveData: LiveData<Map<String, AccountSecurityStatus>>
    val accountSet: LiveData<Set<AccountSecurityStatus>>
    private val historyRepo: AccountHistoryDataRepo
    private val accountsRepo: AccountsDataRepo
    val historyEntries = MediatorLiveData<List<Credential>>()
    val statusLiveData = MediatorLiveData<AccountSecurityState>()
    var hasChanges: Boolean = false
    val unknownBreaches: LiveData<Set<AccountSecurityStatus>>

    init {
        accountsLiveData = AppComponentHolder.loginComponent.getAccountIssues().accounts
        accountSet = AppComponentHolder.loginComponent.getAccountIssues().ignoredAccounts
        historyRepo = AppComponentHolder.sessionComponent.accountHistoryDataRepo
        accountsRepo = AppComponentHolder.sessionComponent.accountsDataRepo
        unknownBreaches = AppComponentHolder.loginComponent.getAccountIssues().pendingAccounts
        // Each handler posts a fresh state, so whichever source emits last decides what
        // statusLiveData holds.
        statusLiveData.addSource(accountsLiveData) { accountMap -> onAccountMapChanged(accountMap) }
        statusLiveData.addSource(accountSet) { accounts -> onAccountSetChanged(accounts) }
        statusLiveData.addSource(unknownBreaches) { accounts -> onUnknownBreachChanged(accounts) }
        historyEntries.addSource(statusLiveData) { securityState -> onStatusChanged(securityState) }
    }

    /**
     * Example: when the id is in the map, a non-ignored state is built from the map entry. When
     * the id is missing from both the map and the repository, the state is cleared only if it
     * belongs to this id and is not ignored. Because postValue is asynchronous,
     * statusLiveData.value may still hold an older value here.
     */
    private fun onAccountMapChanged(accountMap: Map<String, AccountSecurityStatus>) {
        if (accountMap.containsKey(id)) {
            accountMap[id]?.also { statusLiveData.postValue(AccountSecurityState(it, false)) }
        } else {
            // An account with no issue entry falls back to the plain repository record, wrapped as
            // a non-ignored state.
            val account = accountsRepo.accounts.value?.get(id)

            if (account != null) {
                statusLiveData.postValue(
                    AccountSecurityState(
                        AccountSecurityStatus(account),
                        false
                    )
                )
            } else if (statusLiveData.value?.accountId == id && statusLiveData.value?.isIgnored == false)
                statusLiveData.postValue(null)
        }
    }

    /**
     * Posts an ignored state for the first matching key and returns. With no match, control falls
     * through to the clearing check below.
     */
    private fun onAccountSetChanged(accounts: Set<AccountSecurityStatus>) {
        accounts.forEach {
            if (it.accountKey == id) {
                statusLiveData.postValue(AccountSecurityState(it, true))
                return
            }
        }

        // Clears only an ignored state, so a state set from the other sources is left alone.
        if (statusLiveData.value?.accountId == id && statusLiveData.value?.isIgnored == true)
            statusLiveData.postValue(null)
    }

    /**
     * Unlike the other handlers, this one never clears the state when the account leaves the
     * pending set.
     */
    private fun onUnknownBreachChanged(accounts: Set<AccountSecurityStatus>) {
        accounts.forEach {
            if (it.accountKey == id) {
                statusLiveData.postValue(AccountSecurityState(it, false))
                return
            }
        }
    }

    /**
     * When the history repository has no value yet, an empty list is posted.
     */
    private fun onStatusChanged(securityState: AccountSecurityState?) {
        historyEntries.postValue(
            historyRepo.records.value?.values?.filter { it.aid == securityState?.accountId } ?: listOf()
        )
    }

    /**
     * Does nothing until a state has been posted and dispatched.
     */
    fun deleteAccount() {
        statusLiveData.value?.accountSecurityLevel?.let {
            AppComponentHolder.sessionComponent.accountsDataRepo.deleteById(it.accountKey)
        }
    }

    /**
     * hasChanges defers the reload of the logins to reloadLoginsIfChanged.
     */
    fun ignoreAccount() {
        statusLiveData.value?.accountSecurityLevel?.let {
            hasChanges = true
            AppComponentHolder.sessionComponent.accountsDataRepo.saveRecord(it.account, false)
        }
    }

    /**
     * Reloads only if ignoreAccount saved a record during this view model's life; nothing in this
     * class resets hasChanges.
     */
    fun reloadLoginsIfChanged() {
        if (hasChanges) {
            VaultHelper.reloadLogins()
        }
    }
}
