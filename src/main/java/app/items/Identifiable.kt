package app.items

interface Identifiable {
    /**
     * The Long identifier can be changed after creation through setIdentifier.
     */
    fun getIdentifier(): Long
    fun setIdentifier(identifier: Long)
}
