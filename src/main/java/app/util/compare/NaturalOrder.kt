/*
 * Singleton comparator using each value's compareTo; reversed returns ReverseOrder instead of a
 * new wrapper.
 */
package app.util.compare

import java.util.Comparator

object NaturalOrder: Comparator<Comparable<Any?>> {
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int {
        return a.compareTo(b)
    }

    override fun reversed(): Comparator<Comparable<Any?>> {
        return ReverseOrder
    }
}
