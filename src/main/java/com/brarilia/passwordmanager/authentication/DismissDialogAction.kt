/*
 * Wraps an AlertDialog as a no-argument function, so calling the object dismisses that dialog.
 */
package com.brarilia.passwordmanager.authentication

import androidx.appcompat.app.AlertDialog

class DismissDialogAction(private val dialog: AlertDialog) : () -> Unit {
    fun dismissDialog() = dialog.dismiss()
    override fun invoke() = dismissDialog()
}
