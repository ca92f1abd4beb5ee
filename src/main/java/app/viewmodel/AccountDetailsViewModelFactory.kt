/*
 * Ignores the requested class and builds an AccountStatusViewModel for the given account id, with
 * an unchecked cast to T.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AccountDetailsViewModelFactory(val accountId: String) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return AccountStatusViewModel(accountId) as T
    }
}
