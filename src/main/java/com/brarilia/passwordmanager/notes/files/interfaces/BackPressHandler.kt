package com.brarilia.passwordmanager.notes.files.interfaces

interface BackPressHandler {
    /**
     * Returns whether the preview is being zoomed; while it is, the pager leaves drag moves to it.
     */
    fun isZooming(): Boolean
}
