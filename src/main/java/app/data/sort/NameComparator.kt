/*
 * Orders tags alphabetically by name, ignoring case, so "apple" precedes "Banana".
 */
package app.data.sort

import app.tags.Tag

class NameComparator: Comparator<Tag> {
    override fun compare(o1: Tag, o2: Tag): Int {
        val s1 = o1.name
        val s2 = o2.name
        return String.CASE_INSENSITIVE_ORDER.compare(s1, s2)
    }
}
