/*
 * Navigator that can show a text message, as toggleFavorite does.
 */
package accountviewmodel

interface MessageNavigator : BaseNavigator {
    fun showMessage(message: String)
}
