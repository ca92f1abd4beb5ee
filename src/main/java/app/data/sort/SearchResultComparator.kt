/*
 * Orders tags so that those with a record matching the query for the given record type come first,
 * and sorts each group by name, ignoring case. Both fields can change between sorts.
 */
package app.data.sort

import app.tags.Tag
import com.brarilia.passwordmanager.data.models.RecordType

class SearchResultComparator(
    var query: String?,
    var recordType: RecordType
): Comparator<Tag> {
    override fun compare(o1: Tag, o2: Tag): Int {
        val s1 = o1.name
        val s2 = o2.name

        // With no query, every pair falls back to plain name order.
        if (query != null) {
            if (o1.hasRecord(query!!, recordType) && o2.hasRecord(query!!, recordType)) {
                return String.CASE_INSENSITIVE_ORDER.compare(s1, s2)
            }

            if (o1.hasRecord(query!!, recordType))
                return -1

            if (o2.hasRecord(query!!, recordType))
                return 1

            return String.CASE_INSENSITIVE_ORDER.compare(s1, s2)
        }

        return String.CASE_INSENSITIVE_ORDER.compare(s1, s2)
    }
}
