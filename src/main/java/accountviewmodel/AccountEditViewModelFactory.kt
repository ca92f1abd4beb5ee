/*
 * Builds AccountEditViewModel from an account looked up by id once, at factory construction; an
 * unknown id passes null. Other requested classes throw IllegalArgumentException.
 */
package accountviewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.di.AppComponentHolder

class AccountEditViewModelFactory(accountId: String) : ViewModelProvider.Factory {
    private val account = AppComponentHolder.getSessionComponent().accountsDataRepo.getAccountById(accountId)

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(AccountEditViewModel::class.java)) {
            return AccountEditViewModel(account) as T
        }

        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
