package app.callbacks

import android.net.Uri

/**
 * Host hooks for a result flow. selectedUris may be null, which is distinct from an empty list.
 */
interface ResultCallbacks {

    val selectedUris: List<Uri>?

    fun setResultOk(timeout: Long? = 2000)

    fun showNotesList()

    fun onCancel()

    fun onError()

    fun onReset()

    fun hideKeyboard()

    fun onFinish()

    fun onRefresh()

    fun onRetry()

    val statusText: String?

    fun showMessage(str: String)

    fun setEnabled(flag: Boolean)
}
