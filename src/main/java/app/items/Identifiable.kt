package app.items

interface Identifiable {
    /**
     * The Long identifier can be changed after creation.
     */
    var identifier: Long
}
