package com.brarilia.passwordmanager.utils.sortingFilteringUtils

import ui.option.Selectable

/**
 * A filter entry: its label, its place in the list and how many records it holds. Equality uses
 * the label and place only, so a changed count keeps the selection.
 */
data class FilterOption(override val value: String, val position: Int) : Selectable {

    var count: Int = 0

    constructor(value: String, position: Int, count: Int) : this(value, position) {
        this.count = count
    }

    override val displayName: String
        get() = value
}
