package com.brarilia.passwordmanager.authenticator.fragments

/**
 * Implemented by a host activity to hear from LinkAccountFragment.returnAuthenticatorId. The
 * recordId may be null.
 */
interface AuthenticatorLinkListener {
    fun onAccountLinked(recordId: String?)
}
