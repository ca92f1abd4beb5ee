package http2

/** Http/2 connection preferences. */
class Settings2 {
  /** Bitfield of which settings have values. */
  private var set = 0

  /** Setting values. */
  private val values = IntArray(COUNT)

  /**
   * No presence check: an unset id reads 0, and an id outside 0 until 10 throws.
   */
  operator fun get(id: Int): Int = values[id]

  fun getHeaderTableSize(): Int {
    return if (set and 0x2 != 0) values[1] else -1
  }

  val initialWindowSize: Int
    get() {
      return if (set and 0x80 != 0) values[7] else 65535
    }

  val maxFrameSize: Int
    get() {
      return if (set and 0x20 != 0) values[5] else 16384
    }

  fun getMaxHeaderListSize(defaultValue: Int): Int {
    return if (set and 0x40 != 0) values[6] else defaultValue
  }

  /** Returns true if a value has been assigned for the setting [id]. */
  internal fun isSet(id: Int): Boolean {
    // Bit i of the mask marks setting i, e.g. 0x80 is 1 shl 7 for values[7].
    val bit = 1 shl id
    return set and bit != 0
  }

  internal fun merge(other: Settings2) {
    for (i in 0 until COUNT) {
      // Only assigned entries are copied, and they override this instance's values.
      if (!other.isSet(i)) continue
      set(i, other[i])
    }
  }

  /** Sets the value for [id]. Returns this. */
  internal operator fun set(id: Int, value: Int): Settings2 {
    if (id < 0 || id >= values.size) {
      return this // Discard unknown settings.
    }

    val bit = 1 shl id
    set = set or bit
    values[id] = value
    return this
  }

  /**
   * e.g. ids 1 and 7 assigned gives mask 0x82 and size 2.
   */
  fun size(): Int = Integer.bitCount(set)

  companion object {
    private const val COUNT = 10
  }
}
