/*
 * Defines the four sort choices for account lists, each bundling a stored type id, a title
 * resource and the comparator used to order records; Name is the default.
 */
package com.brarilia.passwordmanager.utils.sortingFilteringUtils

import app.sort.AccountComparator
import app.sort.DateComparator
import app.sort.KeyComparator
import app.sort.SortKeyed
import app.sort.TitleComparator
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.models.RecordType
import ui.option.RecordOptionSetting
import ui.option.SettingOption

class SortingOptionsAccounts : RecordOptionSetting() {

    override fun getRecordType(): RecordType = RecordType.ACCOUNT
    /**
     * Options are returned in declaration order.
     */
    override fun getOptions(): List<SortingAccountOptionEnum> = SortingAccountOptionEnum.values().toList()
    override fun getDefaultOption(): SortingAccountOptionEnum = SortingAccountOptionEnum.Name

    enum class SortingAccountOptionEnum(
        private val optionId: Int,
        private val resId: Int,
        override val comparator: Comparator<out SortKeyed>
    ) : SettingOption {
        /**
         * Each constant keeps one comparator instance for all sorts.
         */
        LastUsed(1, R.string.sorting_option_accounts_last_used, AccountComparator()),
        Name(2, R.string.sorting_option_accounts_alphabetically, KeyComparator()),
        DateCreated(3, R.string.sorting_option_accounts_last_added, DateComparator()),
        LastModified(4, R.string.sorting_option_accounts_last_edited, TitleComparator());

        /**
         * typeId (1 to 4) is fixed per option, while sortKey follows declaration order, so Name
         * has typeId 2 but sortKey 1.
         */
        override val typeId: Int get() = optionId
        override fun getTitleResId(): Int = resId
        override val sortKey: Int get() = ordinal

    }

}
