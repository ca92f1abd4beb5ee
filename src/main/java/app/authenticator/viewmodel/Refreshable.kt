/*
 * Callback with one method, refresh, passed on to first-use dialogs.
 */
package app.authenticator.viewmodel

interface Refreshable {

    fun refresh()
}
