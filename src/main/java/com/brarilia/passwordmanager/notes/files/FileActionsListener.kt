/*
 * Declares the callbacks for setting the toolbar title and toggling the rotate button.
 */
package com.brarilia.passwordmanager.notes.files

interface FileActionsListener {
    fun setToolbarTitle(fileName: String)
    fun setRotateEnabled(enabled: Boolean)
}
