/*
 * Supplies the sort keys that KeyComparator reads.
 */
package app.sort

interface SortKeyed {
    val key: String
    /**
     * Items that do not override this compare equal on it.
     */
    val secondaryKey: String
        get() = ""
}
