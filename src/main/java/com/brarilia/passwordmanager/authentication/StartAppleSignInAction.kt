package com.brarilia.passwordmanager.authentication

/**
 * Wraps the Apple launch as a no-argument callback.
 */
class StartAppleSignInAction(private val fragment: SSOFragment) : () -> Unit {
    fun startAppleSignIn() = fragment.launchAppleSignIn()
    override fun invoke() = startAppleSignIn()
}
