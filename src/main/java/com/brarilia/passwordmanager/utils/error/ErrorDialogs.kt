package com.brarilia.passwordmanager.utils.error

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.brarilia.passwordmanager.R

fun showErrorDialog(context: Context, @StringRes title: Int, @StringRes message: Int) {
    showMessageDialog(context, context.getString(title), context.getString(message))
}

fun showMessageDialog(context: Context, title: String?, message: String?) {
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .show()
}

/**
 * Explains why a permission the user denied for good is needed, and offers the app's system
 * settings page, the only place left to grant it.
 */
fun Activity.showRationale(@StringRes message: Int) {
    AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(R.string.settings_items_ui) { _, _ ->
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
