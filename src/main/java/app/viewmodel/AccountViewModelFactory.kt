/*
 * Ignores the requested class and builds an AccountViewModel from the given account id and toolbar
 * color, with an unchecked cast to T.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AccountViewModelFactory(val accountSecurityLvlId: String, val toolbarColor: Int) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return AccountViewModel(accountSecurityLvlId, toolbarColor) as T
    }
}
