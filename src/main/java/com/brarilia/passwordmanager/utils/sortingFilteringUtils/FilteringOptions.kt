/*
 * Holds the filter choices for a record list and which one is selected. It starts with Favorite
 * and All options; updateTagFilters swaps the whole list for one option per tag, and
 * matchesSelectedFilter then tests a breach record against the current selection.
 */
package com.brarilia.passwordmanager.utils.sortingFilteringUtils

import app.breach.api.AccountBreachInfo
import app.tags.Tag
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.models.RecordType
import ui.option.Selectable

class FilteringOptions {
    var filterOptions = mutableListOf(
        DefaultFilteringOptionsEnum.FAVORITE.filterOption,
        DefaultFilteringOptionsEnum.ALL.filterOption
    )

    var selectedFilter = DefaultFilteringOptionsEnum.ALL.filterOption

    enum class DefaultFilteringOptionsEnum(private val resId: Int) {
        FAVORITE(R.string.general_security_list_item),
        ALL(R.string.filter_option_all);

        val label: String
            get() = PManagerApplication.instance.getString(resId)

        /**
         * Built once per constant, so FAVORITE gets position 0 and ALL position 1, each with the
         * label read when the enum initialises.
         */
        val filterOption = FilterOption(label, this.ordinal)
    }

    fun getFilterItems(): List<Selectable> = filterOptions

    fun findOptionByKey(itemSelected: Selectable) =
        filterOptions.first { option -> option.value == itemSelected.value }

    fun isFavoriteFilter(filterOption: FilterOption): Boolean {
        return filterOption.value.equals(DefaultFilteringOptionsEnum.FAVORITE.label, true)
    }

    fun matchesSelectedFilter(data: AccountBreachInfo): Boolean {
        // Position is checked before tag names: position 1 matches every record, position 0 needs
        // the favourite flag, otherwise the selected value must be one of the record's tag names.
        return when {
            selectedFilter.position == DefaultFilteringOptionsEnum.ALL.ordinal -> true
            selectedFilter.position == DefaultFilteringOptionsEnum.FAVORITE.ordinal && data.isMarkedFavorite -> true
            // Any other filter matches when its value is among the record's tag names.
            data.tagNames.contains(selectedFilter.value) -> true
            else -> false
        }
    }

    fun selectFilter(option: FilterOption) {
        selectedFilter = filterOptions.first { it == option }
    }

    fun updateTagFilters(tagList: Collection<Tag>, recordType: RecordType) {
        filterOptions.clear()
        filterOptions.addAll(tagList.mapIndexed { index, tag ->
            FilterOption(
                tag.name, index,
                tag.getRecordCount(recordType)
            )
        })
        if (!filterOptions.contains(selectedFilter)) {
            selectedFilter = DefaultFilteringOptionsEnum.ALL.filterOption
        }
    }
}
