/*
 * Exposes the fragment's Apple sign-in start as a no-argument function.
 */
package com.brarilia.passwordmanager.authentication

class StartAppleSignInAction(private val fragment: SSOFragment) : () -> Unit {
    fun startAppleSignIn() = fragment.startAppleSignIn()
    override fun invoke() = startAppleSignIn()
}
