package com.brarilia.passwordmanager.utils.error

import android.app.Activity
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/** Shows a two-button dialog built from string resources; each action gets the dialog and the button. */
fun Activity.showAlertDialog(
    cancelable: Boolean,
    @StringRes title: Int,
    @StringRes message: Int,
    @StringRes negativeButton: Int,
    @StringRes positiveButton: Int,
    negativeAction: (DialogInterface, Int) -> Unit,
    positiveAction: (DialogInterface, Int) -> Unit
): AlertDialog = AlertDialog.Builder(this)
    .setCancelable(cancelable)
    .setTitle(title)
    .setMessage(message)
    .setNegativeButton(negativeButton, negativeAction)
    .setPositiveButton(positiveButton, positiveAction)
    .show()
