/*
 * Declares the callbacks a host screen supplies for navigation, list display, results, errors,
 * keyboard, title and action bar, plus selected URIs and status text.
 */
package app.callbacks

import android.net.Uri

interface ResultCallbacks {

    val selectedUris: List<Uri>?

    fun setResultOk(timeout: Long? = 2000)

    fun showNotesList()

    fun showCardsList()

    fun onError()

    fun onReset()

    fun hideKeyboard()

    fun showAccountsList()

    fun openMainScreen()

    fun restartFromSplash()

    val statusText: String?

    fun setScreenTitle(title: String)

    fun setActionBarShown(shown: Boolean)
}
