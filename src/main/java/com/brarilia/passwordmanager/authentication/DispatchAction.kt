/*
 * Adapts the fragment's openWebsite call into a no-argument function that callers can invoke.
 */
package com.brarilia.passwordmanager.authentication

class DispatchAction(private val fragment: SSOFragment) : () -> Unit {
    fun dispatchAction() = fragment.openWebsite()
    override fun invoke() = dispatchAction()
}
