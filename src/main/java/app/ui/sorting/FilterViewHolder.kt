/*
 * Binds a row holding a sort spinner and a filter spinner. Each spinner is filled through a
 * FilterOptionAdapter and starts at the position of the option currently held by its options
 * object. A selection change maps the chosen item back to an option and stores it (the sort choice
 * is persisted with the context). Only then is the matching optional listener called.
 * updateFilterOptions later swaps the filter list and reselects.
 */
package app.ui.sorting

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.adapters.FilterOptionAdapter
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.FilterOption
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.FilteringOptions
import ui.option.RecordOptionSetting
import ui.option.SettingOption
import ui.option.Selectable

class FilterViewHolder(
    val context: Context,
    sortingOptions: RecordOptionSetting,
    filteringOptions: FilteringOptions,
    view: View
) : RecyclerView.ViewHolder(view) {

    private val sortSpinner = itemView.findViewById<Spinner>(R.id.sortSpinner)
    val filterSpinner = itemView.findViewById<Spinner>(R.id.filterSpinner)

    /**
     * Both callbacks start out null, and selections are still stored without them.
     */
    var sortListener: ((SettingOption) -> Unit)? = null
    var filterListener: ((FilterOption) -> Unit)? = null
    /**
     * Kept as a field so updateFilterOptions can replace the filter items in the same adapter.
     */
    private var adapter: FilterOptionAdapter

    init {
        adapter = FilterOptionAdapter(
            context,
            R.layout.filter_item_spinner,
            filteringOptions.getFilterItems().toMutableList()
        )

        filterSpinner.adapter = adapter

        // Initial selection is the stored filter's position, so it must fall within
        // getFilterItems.
        filterSpinner.setSelection(filteringOptions.selectedFilter.position)


        filterSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Looks the option up by the selected item rather than by position; position and
                // id are unused.
                val filterOption = filteringOptions.findOptionByKey((parent.selectedItem as Selectable))
                // Stores the choice before notifying, so filterListener sees filteringOptions
                // already updated.
                filteringOptions.selectFilter(filterOption)
                filterListener?.invoke(filterOption)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        sortSpinner.adapter = FilterOptionAdapter(
            context,
            R.layout.filter_item_spinner,
            sortingOptions.getSelectables().toMutableList()
        )


        // Restores the sort option saved earlier through this context.
        sortSpinner.setSelection(sortingOptions.getSelectedOption(context).position)

        sortSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val sortingOption = sortingOptions.findOption((parent.selectedItem as Selectable))
                // Saves the option before sortListener runs.
                sortingOptions.saveOption(context, sortingOption)
                sortListener?.invoke(sortingOption)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

    }


    /**
     * currentFilter.position must index into the new filterOptions list.
     */
    fun updateFilterOptions(filterOptions: List<Selectable>, currentFilter: FilterOption) {
        adapter.setFilterOptions(filterOptions)
        filterSpinner.setSelection(currentFilter.position)

    }


}
