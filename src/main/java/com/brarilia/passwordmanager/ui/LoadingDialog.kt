/*
 * Shows a non-cancelable, indeterminate progress dialog and later dismisses it. Each instance
 * keeps at most one dialog open, because every show first dismisses the previous one.
 */
package com.brarilia.passwordmanager.ui

import android.app.ProgressDialog
import android.content.Context
import com.brarilia.passwordmanager.R
import java.lang.ref.WeakReference

class LoadingDialog(context: Context) {
    /**
     * Held weakly so this helper does not keep the context alive; if the context has been
     * collected, showDialog shows nothing.
     */
    private val contextRef = WeakReference<Context>(context)
    private var progressDialog: ProgressDialog? = null

    fun dismissDialog() {
        progressDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        progressDialog = null
    }

    fun showDialog(title: String, text: String) {
        dismissDialog()
        contextRef.get()?.let {
            progressDialog = ProgressDialog.show(it, title, text, true, false)
        }
    }

    fun showPreparingDialog(context: Context): LoadingDialog {
        val titleId = R.string.preparing_your_passwords
        val textId = R.string.this_might_take_few_minutes
        showDialog(context.getString(titleId), context.getString(textId))
        return this
    }
}
