/*
 * Holds the account being edited, a baseline snapshot of it and the authenticator linked to it,
 * all read from AccountDataStore's live data. Assigning account resets the baseline and looks up
 * the authenticator again. The change checks compare the edited account against that baseline.
 * saveAccount writes the account through the store, resets the baseline, links the authenticator
 * for new accounts and requests a sync, so key must be set before it is called.
 */
package com.brarilia.passwordmanager.accounts.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brarilia.passwordmanager.authenticator.adapters.AuthenticatorAdapterModel
import com.brarilia.passwordmanager.authenticator.models.AccToAuth
import com.brarilia.passwordmanager.authenticator.models.Authenticator
import com.brarilia.passwordmanager.data.AccountDataStore
import com.brarilia.passwordmanager.sync.SyncManager
import com.brarilia.passwordmanager.models.accountModels.Account
import com.brarilia.passwordmanager.models.accountModels.AccountHistory

class AccountViewModel: ViewModel() {
    /**
     * Passed to the store on save; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var key:String

    var isNewAccount: Boolean = false

    var account: Account = Account()

        set(value) {
            field = value
            // Each assignment resets the baseline used by hasChanges and the flag checks, then
            // refreshes the authenticator for the new account id.
            initialAccount = Account(value)
            refreshAuthenticator()
        }

    var initialAccount: Account = Account()


    var authenticator: AuthenticatorAdapterModel? = null


    fun refreshAuthenticator() {
        val accIdToAuthIdMap = AccountDataStore.getAccToAuthLiveData().value
        var current: Authenticator? = null

        // Null when the map live data holds no value, which leaves authenticator null.
        val authAssociatedWithAccount = accIdToAuthIdMap?.values?.filter { it.accountId == account.id }

        // the last linked authenticator that still exists wins
        authAssociatedWithAccount?.forEach {
            AccountDataStore.getAuthenticatorsLiveData().value?.get(it.authenticatorId)?.run { current = this }
        }

        authenticator = current?.run { AuthenticatorAdapterModel(this) }
    }

    // true when only the last-used time, the tags or the favorite flag differ from the initial account
    fun didOnlyFlagsChange(): Boolean {
        val test = Account(initialAccount)
        test.lastUsedAt = account.lastUsedAt
        test.setTags(account.getTags())
        test.isFavorite = account.isFavorite
        // Example: only isFavorite toggled, so test takes the new flag, equals account, and
        // didFlagsChange is true, giving true; with no change at all, didFlagsChange is false,
        // giving false.
        return didFlagsChange() && test == account
    }

    fun hasChanges(): Boolean {
        return initialAccount != account
    }

    fun didFlagsChange() = initialAccount.lastUsedAt != account.lastUsedAt ||
            initialAccount.getTags() != account.getTags() ||
            initialAccount.isFavorite != account.isFavorite

    fun saveAccount() {
        AccountDataStore.saveAccount(key, account, true, isNewAccount)
        // After this, hasChanges returns false until the account is edited again.
        initialAccount = Account(account)
        if (isNewAccount) {
            // Only new accounts are linked, to whichever authenticator is held at save time;
            // nothing is linked when it is null.
            authenticator?.also {
                AccountDataStore.addAccToAuth(key, AccToAuth(account.id, it.id))
            }
        }
        SyncManager.requestSync()
    }

    fun getAccountHistoryLiveData(): MutableLiveData<HashMap<String, AccountHistory>?> {
        return AccountDataStore.getAccountHistoryLiveData()
    }
}
