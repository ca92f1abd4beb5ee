/*
 * Callbacks through which the password-change logic reports errors, a reused-password warning, or
 * success to the screen.
 */
package com.brarilia.passwordmanager.authentication.changePass

import com.brarilia.passwordmanager.authentication.changePass.error.ChangePassError

interface ChangePassNavigator {
    fun showError(error: ChangePassError)
    fun showBreachWarning(details: String?)
    fun onPasswordChangeSucceeded(newPassword: String)
}
