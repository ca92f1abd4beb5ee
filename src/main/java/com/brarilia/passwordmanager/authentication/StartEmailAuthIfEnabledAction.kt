package com.brarilia.passwordmanager.authentication

class StartEmailAuthIfEnabledAction(private val fragment: SSOFragment) : () -> Unit {
    /**
     * Does nothing unless the fragment reports valid login input.
     */
    fun startEmailAuthIfEnabled() {
        if (fragment.isLoginValid()) {
            fragment.proceedWithEmail()
        }
    }

    override fun invoke() = startEmailAuthIfEnabled()
}
