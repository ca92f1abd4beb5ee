/*
 * Wraps the fragment's email login, with no field validation, as a no-argument function.
 */
package com.brarilia.passwordmanager.authentication

class StartEmailAuthAction(private val fragment: SSOFragment) : () -> Unit {
    fun startEmailAuth() = fragment.performEmailLogin()
    override fun invoke() = startEmailAuth()
}
