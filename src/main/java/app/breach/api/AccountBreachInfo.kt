package app.breach.api

import app.sort.SortableItem

/**
 * Breach info for one record, with sorting support and ignore state.
 */
interface AccountBreachInfo : RecordInfo, SortableItem {
    val tagNames: Set<String>
    val isMarkedFavorite: Boolean
}
