package util

object TagCache {

    /** Unsigned value of the low byte of [value], e.g. -1 gives 255. */
    @JvmStatic
    fun toUnsignedInt(value: Int): Long = (value and 0xFF).toLong()

    @JvmStatic
    fun booleanOrFalse(value: Boolean?): Boolean = value ?: false
}
