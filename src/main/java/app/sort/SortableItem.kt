/*
 * Adds the title and date fields that the date-based comparators read.
 */
package app.sort

interface SortableItem : SortKeyed {
    val title: String
    val lastUsedDate: String
    val date: String
}
