package com.brarilia.passwordmanager.utils

import android.app.Activity
import android.content.DialogInterface
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * Shows a dialog with the given layout as its content and one positive button.
 */
fun Activity.showCustomViewDialog(
    @LayoutRes layoutId: Int,
    @StringRes positiveText: Int,
    onPositive: (DialogInterface, Int) -> Unit
): AlertDialog = AlertDialog.Builder(this)
    .setView(layoutId)
    .setPositiveButton(positiveText) { dialog, which -> onPositive(dialog, which) }
    .show()
