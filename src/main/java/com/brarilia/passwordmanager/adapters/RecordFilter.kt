/*
 * Base filter for breach records. Each record copied in by setRecords is kept if the subclass's
 * matches accepts it. That runs on Filter's worker thread, and publishResults then passes the list
 * to the listener. Without setRecords, results are empty.
 */
package com.brarilia.passwordmanager.adapters

import android.widget.Filter
import app.breach.api.AccountBreachInfo
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.FilteringOptions

abstract class RecordFilter(
    var filteringOptions: FilteringOptions?,
    private val listener: Listener
) : Filter() {

    interface Listener {
        fun onResults(results: List<AccountBreachInfo>)
    }

    private val records = mutableListOf<AccountBreachInfo>()

    fun setRecords(records: Collection<AccountBreachInfo>) {
        this.records.clear()
        this.records.addAll(records)
    }

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()

        val filtered = mutableListOf<AccountBreachInfo>()
        for (item in records) {
            if (matches(item, constraint)) {
                filtered.add(item)
            }
        }

        results.values = filtered
        results.count = filtered.size
        return results
    }

    /**
     * Called once per record during a pass. The constraint may be null or empty, and the subclass
     * decides what that matches.
     */
    abstract fun matches(record: AccountBreachInfo, constraint: CharSequence?): Boolean

    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        // A null values field falls back to an empty list for the listener.
        val filteredResults: List<AccountBreachInfo> =
            results.values as List<AccountBreachInfo>? ?: listOf()
        listener.onResults(filteredResults)
    }
}
