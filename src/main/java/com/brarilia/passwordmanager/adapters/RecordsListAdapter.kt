/*
 * Drives a RecyclerView list of AccountBreachInfo records, with a sort-and-filter header fixed at
 * adapter position 0 and one row for each filtered record below it. updateList compares incoming
 * entries with the full records list on a background thread. Then, on the UI thread and under the
 * same lock, it rebuilds or trims records and hands them to recordsFilter, which filters them with
 * the last search query. SearchView text, header sort choices and header filter changes all feed
 * back into sortRecords or recordsFilter.filter. Because of the header, every adapter position is
 * one higher than its list index.
 */
package com.brarilia.passwordmanager.adapters

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filterable
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import app.breach.api.AccountBreachInfo
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.models.fileModels.containsEntity
import com.brarilia.passwordmanager.utils.SwipeRevealTouchListener
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.FilteringOptions
import ui.option.RecordOptionSetting
import ui.option.SettingOption
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import app.ui.sorting.FilterViewHolder
import app.ui.sorting.OptionChangeListener
import app.tags.Tag
import app.vault2.VaultItem
import java.util.ArrayList
import java.util.Collections

abstract class RecordsListAdapter(
        private val context: Context,
        private val filesLiveData: LiveData<HashMap<String, VaultItem>>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        Filterable, SearchView.OnQueryTextListener {

    abstract val filteringOptions: FilteringOptions
    abstract val sortOptions: RecordOptionSetting

    /**
     * Type used for adapter position 0. onCreateViewHolder builds the filter header for every type
     * other than itemViewType.
     */
    var headerViewType: Int = 0
    private val itemViewType = 1
    var recyclerView: RecyclerView? = null
    var headerView: View? = null
    lateinit var filterViewHolder: FilterViewHolder

    /**
     * Records currently shown, in display order: adapter row n shows filteredRecords[n - 1].
     * records holds the full sorted list that is handed to recordsFilter.setRecords.
     */
    val filteredRecords = mutableListOf<AccountBreachInfo>()
    private val records = mutableListOf<AccountBreachInfo>()
    val swipeHandler = SwipeRevealTouchListener(context)
    /**
     * Last query text from the SearchView. It is applied again whenever the header's filter
     * changes or updateList installs new records.
     */
    private var searchQuery = ""

    abstract val recordsFilter: RecordFilter

    abstract fun createItemViewHolder(itemView: View): RecyclerView.ViewHolder


    override fun getItemViewType(position: Int): Int {
        return if (position == 0) headerViewType else itemViewType
    }

    /**
     * Returns the adapter position of the record whose id matches ignoring case, adding one for
     * the header, so a match at list index 0 gives position 1. With no match, indexOfFirst gives
     * -1, which equals RecyclerView.NO_POSITION and is returned unchanged.
     */
    fun findPosition(recordId: String?): Int {
        if (recordId == null) return RecyclerView.NO_POSITION
        var position = filteredRecords.indexOfFirst { record -> record.recordId.equals(recordId, true) }
        if (position != RecyclerView.NO_POSITION) position++
        return position
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView

        recyclerView.itemAnimator = object : DefaultItemAnimator() {
            override fun onAnimationFinished(viewHolder: RecyclerView.ViewHolder) {
                super.onAnimationFinished(viewHolder)
                // Runs after each finished item animation. When filtering has hidden every record
                // although records exist, the header view is made visible again half a second
                // later on the main looper.
                if (filteredRecords.size == 0 && records.size != 0) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        headerView?.visibility = View.VISIBLE
                    }, 500)
                }
            }
        }
    }

    abstract val itemLayoutId: Int

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is OptionChangeListener) {
            // Position 0 is the header, so record rows read one index lower.
            val record = filteredRecords[position - 1]
            holder.bindRecord(record, filesLiveData.value.containsEntity(record.recordId, RecordType.CARD))
        }
    }

    override fun getItemCount(): Int {
        // One extra slot for the header, so an empty filtered list still shows the header.
        return filteredRecords.size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return if (viewType == itemViewType) {
            val view = inflater.inflate(itemLayoutId, parent, false)
            createItemViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.sorting_filter_header, parent, false)
            // Keeps the created header holder in filterViewHolder so applyFilters can update it
            // later. Its sort callback re-sorts both lists, and its filter callback runs
            // recordsFilter again with the current search query.
            FilterViewHolder(context, sortOptions, filteringOptions, view).also { filterHolder ->
                filterViewHolder = filterHolder
                filterHolder.sortListener = { sortRecords(it) }
                filterHolder.filterListener = { recordsFilter.filter(searchQuery) }
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onQueryTextChange(newText: String): Boolean {
        searchQuery = newText
        // Filters on every keystroke. Returning false leaves SearchView's default handling in
        // place.
        recordsFilter.filter(newText)
        return false
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        searchQuery = query
        recordsFilter.filter(query)
        return false
    }

    private fun sortRecords(option: SettingOption) {
        // records is sorted under its lock because updateList reads and rebuilds it inside
        // synchronized(records). notifyDataSetChanged then redraws every row, including the
        // header.
        synchronized(records) { Collections.sort(records, option.comparator as Comparator<in AccountBreachInfo>) }
        Collections.sort(filteredRecords, option.comparator as Comparator<in AccountBreachInfo>)
        notifyDataSetChanged()
    }

    fun applyFilters(filterOptions: Collection<Tag>, recordType: RecordType) {
        filteringOptions.updateTagFilters(filterOptions, recordType)
        // The header holder exists only after onCreateViewHolder has built position 0. Before
        // that, only filteringOptions is updated.
        if (::filterViewHolder.isInitialized) {
            filterViewHolder.updateFilterOptions(filteringOptions.getFilterItems(), filteringOptions.selectedFilter)
        }
    }

    fun updateList(entries: Map<String, AccountBreachInfo>?) {
        // Copies the entries into a map owned by this call, so the background comparison reads a
        // separate map. A null argument becomes an empty map, which clears a non-empty list
        // through change type 2.
        val newEntries = mutableMapOf<String, AccountBreachInfo>()
        entries?.let { newEntries.putAll(it) }

        doAsync {
            synchronized(records) {
                // The comparison runs off the main thread while holding the records lock, and its
                // result is applied later in the uiThread block.
                val changeType = computeChangeType(newEntries)
                uiThread {
                    // Changed under the same lock as the background read, so a later update's
                    // computeChangeType never iterates records while they are rebuilt here.
                    if (changeType != 0) synchronized(records) {
                        if (changeType == 2) {
                            replaceEntries(records, newEntries)
                        } else if (changeType == 1) {
                            records.clear()
                            records.addAll(newEntries.values)
                            // Type 1 replaces the whole list and re-sorts it with the sort option
                            // currently selected, so new records land in sorted order.
                            val comparator = sortOptions.getSelectedOption(context).comparator as Comparator<in AccountBreachInfo>
                            Collections.sort(records, comparator)
                        }
                        recordsFilter.apply {
                            setRecords(records)
                            filter(searchQuery)
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the existing order, drops records whose id is absent from newEntries and swaps the
     * rest for their new objects; for example, [b, a] with {a', b'} becomes [b', a']. Snapshotting
     * into currentRecords first lets the same list be cleared and refilled.
     */
    private fun replaceEntries(entries: MutableList<AccountBreachInfo>, newEntries: Map<String, AccountBreachInfo>) {
        val currentRecords = ArrayList(entries)
        entries.clear()
        for (record in currentRecords) {
            newEntries[record.recordId]?.let {
                entries.add(it)
            }
        }
    }

    // 0: nothing changed, 1: new entries present (reload and sort), 2: existing entries changed or removed
    private fun computeChangeType(newEntries: Map<String, AccountBreachInfo>?): Int {
        // A null map counts as no entries, so only a non-empty list is reported as changed.
        if (newEntries == null) {
            return if (records.isEmpty()) 0 else 2
        }

        val unusedEntries = mutableMapOf<String, AccountBreachInfo>()
        unusedEntries.putAll(newEntries)

        // Each record whose id is missing from newEntries, or whose new value is not equal to it,
        // sets type 2. Matched ids are removed from unusedEntries, so whatever is left is new.
        var changeType = 0
        for (record in records) {
            val newEntry = unusedEntries[record.recordId]
            if (!unusedEntries.containsKey(record.recordId) || newEntry == null || newEntry != record) {
                changeType = 2
            }
            unusedEntries.remove(record.recordId)
        }

        // New ids take priority over type 2 because type 1 rebuilds records wholly from
        // newEntries, which also covers removed and changed records. For example, records [a, b]
        // checked against {a, b, c} give 1, against {a} give 2, and against an equal {a, b} give
        // 0.
        return if (unusedEntries.isNotEmpty()) 1 else changeType
    }
}
