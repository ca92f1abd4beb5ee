/*
 * Shows notes in a RecyclerView under a single sort-and-filter header row at position 0, so each
 * note's adapter position is its list index plus one. Incoming note maps go through
 * updateNotesList, which works out on a background thread whether anything changed, then on the UI
 * thread rebuilds allNotes (the sorted full set) and reruns the filter. NotesFilter copies
 * allNotes, keeps notes that match the selected tag filter and the search query, and publishes
 * them into notes, the list that is actually bound. The header's sort and filter callbacks, search
 * text changes and swipe actions all feed back into this filter-and-notify path.
 */
package com.brarilia.passwordmanager.notes

import android.app.Activity
import android.content.DialogInterface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.models.fileModels.VaultFileEntities
import com.brarilia.passwordmanager.utils.DateHelper
import com.brarilia.passwordmanager.utils.IconUtils
import com.brarilia.passwordmanager.utils.SwipeRevealTouchListener
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.FilteringOptions
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.SortingOptionsNotes
import app.di.AppComponentHolder
import app.tags.Tag
import app.ui.sorting.FilterViewHolder
import note.Note2
import ui.option.SettingOption
import java.util.Collections
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Recycler view Adapter for Notes
 */
class NotesAdapter(private val context: Activity,
                   private val noteListener: NoteListener):
        RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        Filterable, SearchView.OnQueryTextListener, SwipeRevealTouchListener.SwipeClickCallback {
    /**
     * View type ids returned by getItemViewType; only position 0 gets headerViewType.
     */
    private val noteViewType = 1
    private var headerViewType = 0
    /**
     * Filtered subset that is bound to rows; rewritten by publishResults, reordered by applySort
     * and trimmed by removeNote.
     */
    private val notes: MutableList<Note2> = ArrayList()
    private val notesFilter = NotesFilter()
    private val sortingOptions = SortingOptionsNotes()
    private val filteringOptions = FilteringOptions()
    /**
     * Full sorted note set, also used as the lock for access that may run off the UI thread, such
     * as the filter's background copy.
     */
    private val allNotes: MutableList<Note2> = ArrayList()
    private val swipeHandler = SwipeRevealTouchListener(context, this)
    /**
     * Attachment records read at bind time; their current value decides whether a row shows the
     * attachment icon.
     */
    private val fileInfoLiveData = AppComponentHolder.getSessionComponent().filesDataRepo.recordsLiveData

    /**
     * Set only when the header is inflated, so setFilterOptions called before that updates
     * filteringOptions alone.
     */
    private var filterViewHolder: FilterViewHolder? = null
    /**
     * Last search text, reused whenever the filter is rerun after data, tag filter or header
     * changes.
     */
    private var query: String = ""
    private var emptyView: View? = null

    override fun getFilter(): Filter {
        return notesFilter
    }

    override fun getItemCount(): Int {
        // With no notes the count is 1, so the header still shows.
        return notes.size + 1 // +1 header
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> headerViewType
            else -> noteViewType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is NoteViewHolder) {
            // Position 3 maps to notes[2].
            val note = notes[position - 1] // -1 because of the header
            holder.bind(note, hasAttachment = VaultFileEntities.containsEntity(fileInfoLiveData.value, note.id, RecordType.NOTE))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return if (viewType == noteViewType) {
            val view = inflater.inflate(R.layout.note_list_item, parent, false)
            NoteViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.filter_layout_holder, parent, false)
            // The header holder is kept so later tag updates can reach it; its sort callback
            // reorders in place, while its filter callback reruns the search with the current
            // query.
            filterViewHolder = FilterViewHolder(context, sortingOptions, filteringOptions, view)
            filterViewHolder!!.sortListener = { applySort(it) }
            filterViewHolder!!.filterListener = { filter.filter(query) }
            filterViewHolder!!
        }
    }

    override fun onQueryTextChange(newText: String): Boolean {
        query = newText
        filter.filter(query)
        // Returning false leaves the SearchView's default handling in place.
        return false
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        this.query = query
        filter.filter(query)
        return false
    }

    override fun onSwipeItemClick(v: View?) {
        // The swipe listener passes the card view, whose tag bind set to its Note2.
        val note = v?.tag ?: throw NullPointerException("null cannot be cast to non-null type com.brarilia.passwordmanager.data.models.noteModels.Note")
        noteListener.onNoteSelected(note as Note2)
    }

    interface NoteListener {
        fun onNoteSelected(note: Note2)
        fun onNoteFavoriteToggled(note: Note2)
        fun onNoteDeleted(note: Note2)
    }

    /**
     * Matches ids ignoring case and returns the adapter position, so a note at notes index 0 gives
     * 1; a null id or one not in the filtered list gives NO_POSITION, because indexOfFirst's -1
     * equals NO_POSITION.
     */
    fun getNotePosition(noteId: String?): Int {
        if (noteId == null) {
            return RecyclerView.NO_POSITION
        }
        // +1 because of the header
        return notes.indexOfFirst { it.id.equals(noteId, true) }.takeIf { i -> i != RecyclerView.NO_POSITION }?.plus(1) ?: RecyclerView.NO_POSITION
    }

    fun setFilterOptions(filterOptions: Collection<Tag>) {
        // Tags are refreshed as note filters before the header, if already created, is given the
        // new items and current selection.
        filteringOptions.updateTagFilters(filterOptions, recordType = RecordType.NOTE)
        filterViewHolder?.updateFilterOptions(filteringOptions.getFilterItems(), filteringOptions.selectedFilter)
    }

    fun setEmptyView(emptyView: View?) {
        this.emptyView = emptyView
    }

    fun updateNotesList(data: HashMap<String, Note2>?) {
        val newMap = LinkedHashMap<String, Note2>()
        // A null map leaves newMap empty, which still clears allNotes if it held notes: every old
        // note is then missing, giving an UPDATE that drops them all.
        data?.let { newMap.putAll(it.map { item -> item.key to Note2(item.value) }) }
        // The comparison runs under the allNotes lock on a worker thread; the list is changed
        // later on the UI thread, which takes the lock again for itself.
        doAsync {
            synchronized(allNotes) {
                val changeType = computeChangeType(newMap)
                uiThread {
                    when (changeType) {
                        CHANGE_NONE -> {
                            // don't do anything.
                        }
                        // UPDATE keeps the current order and only swaps in new values or drops
                        // missing ones, so no resort is needed.
                        CHANGE_UPDATE -> synchronized(allNotes) {
                            refreshNotesFromMap(allNotes, newMap)
                        }
                        // INSERT rebuilds from the map in its iteration order and resorts with the
                        // currently selected sort option.
                        CHANGE_INSERT -> synchronized(allNotes) {
                            allNotes.clear()
                            allNotes.addAll(newMap.values)
                            val comparator = sortingOptions.getSelectedOption(context).comparator
                            @Suppress("UNCHECKED_CAST")
                            Collections.sort(allNotes, comparator as Comparator<Note2>)
                        }
                    }

                    // Either kind of change reruns the filter with the saved query, which
                    // republishes notes and refreshes the empty view.
                    if (changeType != CHANGE_NONE) {
                        filter.filter(query)
                    }
                }
            }
        }
    }

    /**
     * Compares allNotes with the incoming map and returns the strongest change found: INSERT when
     * a note's updatedAt differs or the map has ids not in allNotes, UPDATE when a note is missing
     * from the map or differs by equals, otherwise NONE. Example: old {a} and new {a', b} with the
     * same updatedAt; a' != a gives UPDATE, then the leftover b makes it INSERT.
     */
    private fun computeChangeType(newMap: Map<String, Note2>?): Int {
        if (newMap == null) {
            return if (allNotes.isEmpty()) CHANGE_NONE else CHANGE_UPDATE
        }

        var changeType = CHANGE_NONE
        val newMapClone = LinkedHashMap<String, Note2>()
        // Working on a copy lets matched ids be removed, so only new ids remain after the loop.
        newMapClone.putAll(newMap)

        allNotes.forEach { note ->
            val newNote = newMapClone[note.id]
            // Once INSERT is reached it is never lowered back to UPDATE.
            if (changeType != CHANGE_INSERT && (!newMapClone.containsKey(note.id) || (newNote == null || newNote != note))) {
                changeType = CHANGE_UPDATE
            }
            if (newMapClone.containsKey(note.id) && note.updatedAt != newMapClone[note.id]?.updatedAt) {
                changeType = CHANGE_INSERT
            }

            // removing the item. if it's empty at the end, it's not a change
            newMapClone.remove(note.id)
        }
        // Any id left in the copy is a note not yet in allNotes.
        if (newMapClone.isNotEmpty()) {
            changeType = CHANGE_INSERT
        }
        return changeType
    }

    private fun updateEmptyView() {
        emptyView?.let {
            // Shown only when notes exist but none pass the filter or search; with no notes at all
            // it stays hidden.
            it.visibility = if (notes.size == 0 && allNotes.size != 0) View.VISIBLE else View.GONE
        }
    }

    inner class NotesFilter : Filter() {
        /**
         * Runs on the Filter's worker thread, so it filters a snapshot of allNotes taken under its
         * lock. The tag filter always applies; with a non-empty constraint a note must also
         * contain the text in its title or body, ignoring case, so "bank" matches the title "My
         * Bank PIN".
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val result = FilterResults()
            val notes = ArrayList<Note2>()
            val source = synchronized(allNotes) { ArrayList(allNotes) }
            if (!TextUtils.isEmpty(constraint)) {
                for (note in source) {
                    if (filteringOptions.matchesSelectedFilter(note)) {  // check for filters
                        if (note.titleText.contains(constraint, ignoreCase = true) || note.notes.contains(constraint, ignoreCase = true)) { //check for search
                            notes.add(note)
                        }
                    }
                }
            } else {
                for (note in source) {
                    if (filteringOptions.matchesSelectedFilter(note)) {
                        notes.add(note)
                    }
                }
            }
            result.values = notes
            result.count = notes.size
            return result
        }

        /**
         * Runs on the UI thread, replaces the displayed list wholesale and then redraws every row.
         */
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            notes.clear()
            (results.values as? List<Note2>)?.let {
                notes.addAll(it)
            }
            notifyDataSetChanged()
            updateEmptyView()
        }
    }

    /**
     * Sorts both lists with the chosen option's comparator, so the full set keeps that order for
     * later filtering, then redraws.
     */
    private fun applySort(option: SettingOption) {
        @Suppress("UNCHECKED_CAST")
        val comparator = option.comparator as Comparator<Note2>
        synchronized(allNotes) { Collections.sort(allNotes, comparator) }
        Collections.sort(notes, comparator)
        notifyDataSetChanged()
    }

    /**
     * Walks the old order and keeps only ids present in newData, taking the new object for each;
     * ids found only in newData are not added here, and computeChangeType routes those to INSERT
     * instead. Example: old [a, b, c] with newData {c, a} becomes [a, c].
     */
    private fun refreshNotesFromMap(list: MutableList<Note2>, newData: Map<String, Note2>) {
        val oldListClone = ArrayList<Note2>()
        oldListClone.addAll(list)

        list.clear()
        oldListClone.forEach { note ->
            newData[note.id]?.let {
                list.add(it)
            }
        }
    }

    /**
     * Looks up the row views once per holder; bind fills them for whichever note the row currently
     * shows.
     */
    inner class NoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardView = itemView.findViewById<CardView>(R.id.noteFrontLayout)!!
        private val buttonGroup = itemView.findViewById<LinearLayout>(R.id.button_group_right)!!
        private val noteIconBackground = itemView.findViewById<View>(R.id.noteIcon).background!!
        private val titleTextView = itemView.findViewById<TextView>(R.id.noteTitleTextView)
        private val descriptionTextView = itemView.findViewById<TextView>(R.id.noteDescriptionTextView)
        private val favoriteFlag = itemView.findViewById<View>(R.id.ivFavoriteFlag)
        private val timeSpanTextView = itemView.findViewById<TextView>(R.id.tvTimeSpan)
        private val deleteIcon = itemView.findViewById<ImageView>(R.id.delete_note_iv)
        private val favoriteToggleIcon = itemView.findViewById<ImageView>(R.id.toggle_favorite_iv)
        private val attachmentIcon = itemView.findViewById<ImageView>(R.id.ivAttachment)

        @Suppress("ConstantConditionIf")
        fun bind(note: Note2, hasAttachment: Boolean) {
            val color = note.colorInt

            IconUtils.setDrawableColor(noteIconBackground, color)
            titleTextView.text = note.titleText
            descriptionTextView.text = note.notes

            attachmentIcon.visibility = if(hasAttachment) View.VISIBLE else View.GONE

            // The timestamp follows the sort option: creation time for DateCreated, modification
            // time for LastModified, blank otherwise.
            val selectedOption = sortingOptions.getSelectedOption(context)
            when {
                selectedOption == SortingOptionsNotes.SortingOptionNoteEnum.DateCreated -> {
                    timeSpanTextView.text = DateHelper.formatRelativeTime(note.createdAt)
                }
                selectedOption == SortingOptionsNotes.SortingOptionNoteEnum.LastModified -> {
                    timeSpanTextView.text = DateHelper.formatRelativeTime(note.updatedAt)
                }
                else -> {
                    timeSpanTextView.text = ""
                }
            }
            updateFavoriteIndicator(note)
            deleteIcon.setOnClickListener {
                showDeleteDialog(this, note, it)
            }

            favoriteToggleIcon.setOnClickListener {
                onFavoriteToggled(note, this, it)
            }

            // Swipe reveal is attached on every bind, linking the card to the button group behind
            // it.
            swipeHandler.attachListeners(cardView, buttonGroup)
            // The tag lets onSwipeItemClick hand this note to the listener.
            cardView.tag = note
        }

        private fun showDeleteDialog(holder: NotesAdapter.NoteViewHolder, note: Note2, v: View) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.delete_note_dialog_title)
            builder.setCancelable(true)
            builder.setMessage(R.string.are_you_sure_about_delete_note)
            builder.setPositiveButton(context.getString(R.string.delete)) { dialog, which ->
                onDeleteConfirmed(note, holder, note, dialog, which)
            }
            builder.setNegativeButton(com.lanretro.idsc.api.R.string.cancel, null)
            builder.show()
        }

        /**
         * Collapses the revealed row, drops the note from the displayed list and then reports it;
         * allNotes is left unchanged here.
         */
        private fun onDeleteConfirmed(note: Note2, holder: NotesAdapter.NoteViewHolder, noteToRemove: Note2, dialog: DialogInterface, which: Int) {
            swipeHandler.resetRevealedView()
            holder.removeNote(noteToRemove)
            noteListener.onNoteDeleted(note)
        }

        private fun onFavoriteToggled(note: Note2, holder: NotesAdapter.NoteViewHolder, v: View) {
            // The indicator is redrawn from isMarkedFavorite right after the listener call,
            // without a rebind.
            noteListener.onNoteFavoriteToggled(note)
            holder.updateFavoriteIndicator(note)
            swipeHandler.resetRevealedView()
        }

        fun removeNote(note: Note2) {
            // Removes by equals from the filtered list only.
            notes.remove(note)
            notifyDataSetChanged()
            updateEmptyView()
        }

        fun updateFavoriteIndicator(note: Note2) {
            // isMarkedFavorite drives the favorite flag. INVISIBLE keeps the flag's space in the layout.
            favoriteFlag.visibility = if (note.isMarkedFavorite) View.VISIBLE else View.INVISIBLE
            val iconBackgroundColor = if (note.isMarkedFavorite)
                ContextCompat.getColor(favoriteToggleIcon.context, R.color.unFavoriteDarkColor) else
                ContextCompat.getColor(favoriteToggleIcon.context, R.color.favoriteDarkColor)
            favoriteToggleIcon.setBackgroundColor(iconBackgroundColor)
        }
    }

    companion object {
        /**
         * Change levels from computeChangeType: INSERT triggers a rebuild and resort, UPDATE an
         * in-place refresh, NONE nothing.
         */
        private const val CHANGE_NONE = 0
        private const val CHANGE_INSERT = 1
        private const val CHANGE_UPDATE = 2
    }
}
