/*
 * Builds the filter groups for the notes list and hands them to the navigator, and can start a
 * background data sync. updateFilterList makes a favorites group and an all-notes group from the
 * given notes, adds the non-empty tag groups sorted by TagComparator, and passes the combined list
 * to notesNavigator, which must be assigned before that call. notesLiveData is taken from
 * AccountDataStore when the view model is created.
 */
package com.brarilia.passwordmanager.notes.viewModels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import android.content.Context
import com.brarilia.passwordmanager.data.AccountDataStore
import com.brarilia.passwordmanager.models.noteModels.Note
import com.brarilia.passwordmanager.services.SyncDataIntentService
import com.brarilia.passwordmanager.tags.FilterGroup
import com.brarilia.passwordmanager.utils.comparators.TagComparator
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.FilteringOptions
import java.util.ArrayList
import java.util.Collections

class NotesListViewModel : ViewModel() {

    lateinit var key: String
    lateinit var notesNavigator: NoteListNavigator
    val notesLiveData: MutableLiveData<HashMap<String, Note>> = AccountDataStore.getNotesLiveData()

    var shouldSyncOnExit = false

    /**
     * Groups come out as favorites, then all notes, then tags; for example, three notes with one
     * favorite, plus tag groups holding 2 and 0 ids, yield groups of 1, 3 and 2 ids.
     */
    fun updateFilterList(tagHashMap: HashMap<String, FilterGroup>?, notesList: List<Note>) {
        val favoritesGroup = FilterGroup(FilteringOptions.DefaultFilteringOptionsEnum.FAVORITE.options)
        val favoritesList = ArrayList(notesList.filter { it.isFavorite })
        favoritesGroup.ids.addAll(favoritesList.map { it.id })

        val allGroup = FilterGroup(FilteringOptions.DefaultFilteringOptionsEnum.ALL.options)
        allGroup.ids.addAll(notesList.map { it.id })

        val allFilters: MutableList<FilterGroup> = mutableListOf(favoritesGroup, allGroup)
        allFilters.addAll(getSortedTagList(tagHashMap))

        notesNavigator.setFilterGroups(allFilters)
    }

    // Keeps only tags that are assigned to at least one note
    private fun getSortedTagList(tagHashMap: HashMap<String, FilterGroup>?): MutableList<FilterGroup> {
        // A null map gives an empty list, so only the two default groups are sent.
        val list: MutableList<FilterGroup> = tagHashMap?.values?.filter { it.ids.size > 0 }?.toMutableList() ?: mutableListOf()

        Collections.sort(list, TagComparator())
        return list
    }

    fun startSync(context: Context) {
        SyncDataIntentService.start(context, false)
    }
}
