/*
 * Gives list rows a common way to reach their wrapped record.
 */
package app.ui.vaultlist

interface ItemModelProvider<T> {
    val model: T
}
