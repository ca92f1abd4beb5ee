package com.brarilia.passwordmanager.resetAccount

/**
 * Lets ResetAccountViewModel drive the screen during a reset.
 */
interface ResetAccountNavigator {
    fun showSuccess()
    fun showError()
    fun dismissDialog()
}
