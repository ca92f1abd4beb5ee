package app.breach.api

import app.sort.SortableItem

/**
 * Breach info for one record, with sorting support, its tag names and its favourite flag.
 */
interface AccountBreachInfo : RecordInfo, SortableItem {
    val tagNames: Set<String>
    val isMarkedFavorite: Boolean
}
