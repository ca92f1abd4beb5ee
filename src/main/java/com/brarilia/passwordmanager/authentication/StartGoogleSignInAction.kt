/*
 * Exposes the fragment's Google sign-in start as a no-argument function.
 */
package com.brarilia.passwordmanager.authentication

class StartGoogleSignInAction(private val fragment: SSOFragment) : () -> Unit {
    fun startGoogleSignIn() = fragment.startGoogleSignIn()
    override fun invoke() = startGoogleSignIn()
}
