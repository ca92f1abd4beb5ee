/*
 * Declares callbacks for registering a back-press handler and dismissing.
 */
package com.brarilia.passwordmanager.notes.files.interfaces

interface AttachmentActionListener {
    fun addCallback(callback: BackPressHandler)
    fun onDismiss()
}
