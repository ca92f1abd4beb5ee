/*
 * Supplies the accounts list screen with tag and favorite data taken from AccountDataStore's live
 * data at the time of each call. Both list methods return fresh lists that are empty when the live
 * data has no value.
 */
package com.brarilia.passwordmanager.accounts.viewmodels

import androidx.lifecycle.ViewModel
import com.brarilia.passwordmanager.data.AccountDataStore
import com.brarilia.passwordmanager.tags.Tag
import com.brarilia.passwordmanager.utils.comparators.TagComparator
import java.util.ArrayList
import java.util.Collections

class AccountsFragmentViewModel: ViewModel() {
    private val passwordsLiveData = AccountDataStore.getAccountsLiveData()
    private var tagsLiveData = AccountDataStore.getTagsLiveData()
    lateinit var key: String
    private var shouldSyncOnExit = false

    lateinit var navigatorListener: BasicAccountNavigator
    fun getAccountNavigator() = navigatorListener as AccountNavigator

    fun getSortedTagList(): List<Tag> {
        val sortedTags: MutableList<Tag> = ArrayList()
        // Tags with no items are dropped, and the rest are ordered by TagComparator.
        tagsLiveData.value?.let { it ->
            it.values.filter { it.items.size > 0 }.forEach { sortedTags.add(it) }
        }
        Collections.sort(sortedTags, TagComparator())
        return sortedTags
    }

    fun getFavoriteAccountIdsList(): ArrayList<String> {
        val favoriteIds: MutableList<String> = ArrayList()
        passwordsLiveData.value?.let {
            // Only accounts with isFavorite set contribute their id, in the map's iteration order.
            it.filter { it.value.isFavorite }.forEach { favoriteIds.add(it.value.id) }
        }

        return ArrayList(favoriteIds)
    }
}
