/*
 * Keeps one vault account in LiveData for the authenticator screens. The load methods fetch it
 * from the session's accounts repository and post it. linkAuthenticator writes an authenticator id
 * onto that account, saves it and clears the LiveData.
 */
package com.brarilia.passwordmanager.authenticator.accToAuth.viewModels

import app.account.VaultAccount
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.di.AppComponentHolder

class AuthenticatorViewModel : ViewModel() {

    var accountLiveData = MutableLiveData<VaultAccount>()

    val accountsRepo = AppComponentHolder.getSessionComponent().accountsDataRepo

    //<editor-fold desc="fetch">
    fun loadLinkedAccount(authenticatorId: String): LiveData<VaultAccount> {
        val fromDb = accountsRepo.findAccountByAuthenticatorId(authenticatorId)
        // postValue delivers on the main thread later, so callers should observe the returned
        // LiveData rather than read its value straight away.
        accountLiveData.postValue(fromDb)
        return accountLiveData
    }


    fun loadAccount(accountId: String?) {
        val fromDb = if (accountId != null) {
            accountsRepo.getAccountById(accountId)
        } else {
            null
        }
        accountLiveData.postValue(fromDb)
    }
    //</editor-fold>

    // Sets the given authenticator id on the loaded account and saves it.
    fun linkAuthenticator(authenticatorId: String) {
        // Reads the current value directly, so nothing happens until a posted load has arrived or
        // when no account was found. Clearing the value afterwards stops a repeat call from saving
        // again.
        accountLiveData.value?.apply {
            this.authenticatorId = authenticatorId
            accountsRepo.save(this)
            accountLiveData.value = null
        }
    }
}
