/*
 * Ignores the requested class and builds an AccountIssuesViewModel for the given list type, with
 * an unchecked cast to T.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brarilia.passwordmanager.securityStatus.fragments.ListType

class ListViewModelFactory(val listType: ListType) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return AccountIssuesViewModel(listType) as T
    }
}
