package app.range

/**
 * A progression of values of type `Int`, from [first] in steps of `step` up to [last].
 */
open class IntProgression(start: Int, endInclusive: Int, step: Int) {

    init {
        if (step == 0) throw IllegalArgumentException("Step must be non-zero.")
    }

    /**
     * The first element in the progression.
     */
    val first: Int = start

    /**
     * The last element in the progression: endInclusive, or the last value before it that
     * [first] reaches in whole steps.
     */
    val last: Int = when {
        step > 0 && start < endInclusive -> endInclusive - (endInclusive.mod(step) - start.mod(step)).mod(step)
        step < 0 && start > endInclusive -> endInclusive + (start.mod(-step) - endInclusive.mod(-step)).mod(-step)
        else -> endInclusive
    }
}
