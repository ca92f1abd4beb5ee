package com.brarilia.passwordmanager.authentication

/**
 * Despite its name, this only opens the website link.
 */
class DispatchAction(private val fragment: SSOFragment) : () -> Unit {
    fun dispatchAction() = fragment.onWebsiteLinkClick()
    override fun invoke() = dispatchAction()
}
