/*
 * Sorts items by their date field: newest first, unparsable dates last.
 */
package app.sort

import java.util.Comparator

class DateComparator : Comparator<SortableItem> {
    override fun compare(a1: SortableItem, a2: SortableItem): Int =
        compareDates(a1.date, a2.date)
}
