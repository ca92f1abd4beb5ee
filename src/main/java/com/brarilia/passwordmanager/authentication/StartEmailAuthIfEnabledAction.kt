/*
 * Runs the fragment's email login only after its login fields pass validation. When they fail,
 * this action does nothing further itself.
 */
package com.brarilia.passwordmanager.authentication

class StartEmailAuthIfEnabledAction(private val fragment: SSOFragment) : () -> Unit {
    fun startEmailAuthIfEnabled() {
        if (fragment.validateLoginFields()) {
            fragment.performEmailLogin()
        }
    }

    override fun invoke() = startEmailAuthIfEnabled()
}
