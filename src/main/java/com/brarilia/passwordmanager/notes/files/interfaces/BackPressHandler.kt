package com.brarilia.passwordmanager.notes.files.interfaces

interface BackPressHandler {
    /**
     * Returns whether the back press was handled.
     */
    fun handleBackPress(): Boolean
}
