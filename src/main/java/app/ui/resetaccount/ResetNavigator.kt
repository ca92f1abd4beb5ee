/*
 * Callbacks through which ResetAccountViewModel reports reset progress to its screen.
 */
package app.ui.resetaccount

interface ResetNavigator {
    fun setLoading(value: Boolean)
    fun showError()
    fun onResetSuccess()

}
