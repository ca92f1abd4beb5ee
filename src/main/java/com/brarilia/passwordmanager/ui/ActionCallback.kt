package com.brarilia.passwordmanager.ui

/**
 * Define contract to invoke action
 */
interface ActionCallback {
    /**
     * Runs the action; it takes no argument and returns nothing.
     */
    fun onAction()
}
