package com.brarilia.passwordmanager.wallet.adapters

import app.sort.DateComparator
import app.sort.KeyComparator
import app.sort.SortKeyed
import app.card.CardRecord
import app.sort.compareDates

import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.models.RecordType

import ui.option.RecordOptionSetting
import ui.option.SettingOption

class SortingOptionsCards : RecordOptionSetting() {
    override fun getRecordType(): RecordType = RecordType.CARD

    override fun getOptions(): List<SortingOptionNoteEnum> = SortingOptionNoteEnum.values().toList()

    override fun getDefaultOption(): SortingOptionNoteEnum = SortingOptionNoteEnum.LastModified

    /**
     * Each option pairs a fixed type id, a title string and the comparator used for sorting.
     */
    enum class SortingOptionNoteEnum(private val optionId: Int, private val resId: Int, override val comparator: Comparator<out SortKeyed>) : SettingOption {
        Name(2, R.string.name, KeyComparator()),
        DateCreated(3, R.string.date_created, DateComparator()),
        // A card's title is its name, so this compares the modification times themselves.
        LastModified(4, R.string.last_modified, Comparator<CardRecord> { a, b -> compareDates(a.modifiedAt, b.modifiedAt) });

        override fun getTitleResId(): Int {
            return this.resId
        }

        override val typeId: Int
            get() = this.optionId

        /**
         * The sort key is the enum ordinal, so reordering the constants changes it, while
         * typeId keeps 2, 3 and 4.
         */
        override val sortKey: Int
            get() = this.ordinal
    }
}
