package app.range

/**
 * A closed range defined by its [start] and [endInclusive] values.
 *
 * A range contains all values between [start] and [endInclusive], inclusive, in its natural order.
 * Any value `value` such that `start <= value <= endInclusive` is considered to be contained in the range.
 *
 * The range can be empty, in which case [start] `>` [endInclusive].
 *
 * @param T the type of the range bounds. Must be [Comparable].
 */
interface ClosedRange<T : Comparable<T>> {
    /**
     * The minimum value in the range.
     */
    val start: T

    /**
     * The maximum value in the range (inclusive).
     */
    val endInclusive: T

    /**
     * Checks whether the specified [value] belongs to the range.
     */
    operator fun contains(value: T): Boolean = value >= start && value <= endInclusive

    /**
     * Checks whether the range is empty.
     *
     * The range is empty if its start value is greater than the end value.
     */
    fun isEmpty(): Boolean = start > endInclusive
}
