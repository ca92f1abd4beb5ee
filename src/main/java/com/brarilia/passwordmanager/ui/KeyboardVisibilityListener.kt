package com.brarilia.passwordmanager.ui

/**
 * Contract for keyboard visibility
 */
interface KeyboardVisibilityListener {
    /**
     * Called only when the judged keyboard state changes.
     */
    fun onVisibilityChanged(visible: Boolean)
}
