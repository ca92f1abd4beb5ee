/*
 * A choosable item with a value and a name shown to users.
 */
package ui.option

interface Selectable {
    val value: String
    val displayName: String
}
