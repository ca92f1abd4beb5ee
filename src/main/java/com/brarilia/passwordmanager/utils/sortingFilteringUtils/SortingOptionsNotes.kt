/*
 * Defines the three sort choices for note lists, with LastModified as default; they reuse the
 * account option ids and title resources but leave out a last-used option.
 */
package com.brarilia.passwordmanager.utils.sortingFilteringUtils

import app.sort.DateComparator
import app.sort.KeyComparator
import app.sort.SortKeyed
import app.sort.TitleComparator
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.models.RecordType
import ui.option.RecordOptionSetting
import ui.option.SettingOption

class SortingOptionsNotes : RecordOptionSetting() {

    override fun getRecordType(): RecordType = RecordType.NOTE
    /**
     * Lists options in declaration order: Name, DateCreated, LastModified.
     */
    override fun getOptions(): List<SortingOptionNoteEnum> = SortingOptionNoteEnum.values().toList()
    override fun getDefaultOption(): SortingOptionNoteEnum = SortingOptionNoteEnum.LastModified


    enum class SortingOptionNoteEnum(
        private val optionId: Int,
        private val resId: Int,
        override val comparator: Comparator<out SortKeyed>
    ) : SettingOption {
        Name(2, R.string.sorting_option_accounts_alphabetically, KeyComparator()),
        DateCreated(3, R.string.sorting_option_accounts_last_added, DateComparator()),
        LastModified(4, R.string.sorting_option_accounts_last_edited, TitleComparator());

        override val typeId: Int get() = optionId
        override fun getTitleResId(): Int = resId
        /**
         * With no first option, ordinals shift: Name has sortKey 0 here against 1 for accounts,
         * while its typeId stays 2.
         */
        override val sortKey: Int get() = ordinal
    }
}
