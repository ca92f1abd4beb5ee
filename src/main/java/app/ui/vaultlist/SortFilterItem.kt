/*
 * Provides the sort and filter controls shown as a row in the vault list. All wiring happens once,
 * in the holder's constructor. Two spinners are filled from the filtering and sorting settings and
 * preselected from the stored choices. Each gets a listener that records a new choice in its
 * settings object and then calls the matching callback. The item keeps the holder it creates, so
 * the owner can reach it through viewHolder and push a new filter list with updateFilters; binding
 * and unbinding do nothing.
 */
package app.ui.vaultlist

import android.annotation.SuppressLint
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.mikepenz.fastadapter.FastAdapter
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.adapters.FilterOptionAdapter
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.FilterOption
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.FilteringOptions
import com.mikepenz.fastadapter.items.AbstractItem
import ui.option.RecordOptionSetting
import ui.option.SettingOption
import ui.option.Selectable

class SortFilterItem(private val sortingOptions: RecordOptionSetting, private val filteringOptions: FilteringOptions,
                     val sortChangedListener: (SettingOption) -> Unit,
                     val filterChangedListener: (FilterOption) -> Unit
) :
    AbstractItem<SortFilterItem.SortFilterViewHolder>() {
    /**
     * Built from the layout id, a fixed value, so every instance of this item has the same
     * identifier.
     */
    override var identifier: Long = R.layout.sort_filter_item.toLong()

    override val type: Int = R.id.sortFilterItem

    override val layoutRes: Int = R.layout.sort_filter_item

    /**
     * Set by the first getViewHolder call and reused afterwards, so the spinners and their
     * listeners are set up once.
     */
    var viewHolder: SortFilterViewHolder? = null

    /**
     * Returns the cached holder when one exists; on later calls the view passed in is then not
     * used.
     */
    override fun getViewHolder(view: View): SortFilterViewHolder {
        return if(viewHolder == null) {
            SortFilterViewHolder(view,
                sortingOptions,
                filteringOptions,
                sortChangedListener,
                filterChangedListener)
                .also { viewHolder = it }
        } else {
            viewHolder!!
        }
    }

    class SortFilterViewHolder(private val view: View,
                               private val sortingOptions: RecordOptionSetting,
                               private val filteringOptions: FilteringOptions,
                               private val sortChangedListener: (SettingOption) -> Unit,
                               private val filterChangedListener: (FilterOption) -> Unit
    ) : FastAdapter.ViewHolder<SortFilterItem>(view) {
        private val sortSpinner: Spinner = view.findViewById(R.id.sortSpinner)
        private val filterSpinner: Spinner = view.findViewById(R.id.filterSpinner)
        private var filterAdapter: FilterOptionAdapter

        init {
            // The filter items are copied into a new ArrayList for the adapter. The adapter is
            // kept in a field so that updateFilters can replace its contents later.
            filterAdapter = FilterOptionAdapter(
                view.context,
                R.layout.sort_list_item,
                ArrayList(filteringOptions.getFilterItems())
            )
            filterSpinner.adapter = filterAdapter
            // The stored filter is restored before the listener is attached.
            filterSpinner.setSelection(filteringOptions.selectedFilter.position)

            filterSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Maps the chosen Selectable back to its FilterOption and records it in
                    // filteringOptions before notifying, so the callback sees the settings already
                    // updated.
                    val option = filteringOptions.findOptionByKey(parent.selectedItem as
                            Selectable)
                    filteringOptions.selectFilter(option)
                    filterChangedListener.invoke(option)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }

                // Unlike the filter adapter, the sort adapter is not kept, so this holder offers
                // no way to change the sort options after construction.
                sortSpinner.adapter =
                    FilterOptionAdapter(view.context, R.layout.sort_list_item,
                            ArrayList(sortingOptions.getSelectables()))

                // Preselects the sort option currently stored for this context.
                sortSpinner.setSelection(sortingOptions.getSelectedOption(view.context).position)

                sortSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            parent: AdapterView<*>,
                            view: View?,
                            position: Int,
                            id: Long
                        ) {
                            val option = sortingOptions.findOption(parent.selectedItem as
                                    Selectable)
                            // The choice is saved before the callback runs. Rows that read
                            // getSelectedOption from the same settings therefore show the matching
                            // date label when they are rebound.
                            sortingOptions.saveOption(parent.context, option)
                            sortChangedListener.invoke(option)
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) {

                        }
                    }
        }

        /**
         * Nothing to bind, because the holder's contents come from the constructor and the
         * settings objects, not from the item.
         */
        @SuppressLint("SetTextI18n", "DefaultLocale")
        override fun bindView(item: SortFilterItem, payloads: List<Any>) {
        }

        /**
         * Swaps the filter list shown in the spinner and selects currentFilter by its position.
         * filteringOptions itself is not changed here.
         */
        fun updateFilters(
            filterOptions: List<Selectable>,
            currentFilter: FilterOption
        ) {
            filterAdapter.setFilterOptions(filterOptions)
            filterSpinner.setSelection(currentFilter.position)
        }

        override fun unbindView(item: SortFilterItem) {
        }
    }
}
