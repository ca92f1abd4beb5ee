package app.callbacks2

/**
 * Callback carrying the toolbar colour picked from the card logo's palette.
 */
interface OnPositionSelectedListener {
    fun onToolbarColorPicked(color: Int)
}
