package app.callbacks2

/**
 * Callback carrying a selected position. The interface itself sets no range for it.
 */
interface OnPositionSelectedListener {
    fun onPositionSelected(position: Int)
}
