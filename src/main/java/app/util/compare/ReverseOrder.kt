/*
 * Singleton comparator that swaps its arguments, so larger values sort first; reversed returns
 * NaturalOrder.
 */
package app.util.compare

import java.util.Comparator

object ReverseOrder: Comparator<Comparable<Any?>> {
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int {
        return b.compareTo(a)
    }

    override fun reversed(): Comparator<Comparable<Any?>> {
        return NaturalOrder
    }
}
