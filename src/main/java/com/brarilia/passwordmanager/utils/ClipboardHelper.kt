package com.brarilia.passwordmanager.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.brarilia.passwordmanager.services.ClearClipboardWorker

/**
 * Copies text to the clipboard and confirms with a toast.
 */
object ClipboardHelper {

    @JvmStatic
    fun copyToClipboard(context: Context, text: String?, message: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(message, text.orEmpty()))
        // The worker clears the clipboard after its delay when clipboard clearing is on.
        ClearClipboardWorker.scheduleClipboardClear(context)
        if (!message.isNullOrEmpty()) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun copy(context: Context, text: String?, message: String?) = copyToClipboard(context, text, message)
}
