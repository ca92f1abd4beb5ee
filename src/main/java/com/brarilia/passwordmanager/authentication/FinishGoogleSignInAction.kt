/*
 * Finishes a Google sign-in step with a token obtained beforehand, acting on the fragment given at
 * construction.
 */
package com.brarilia.passwordmanager.authentication

import com.brarilia.passwordmanager.R

class FinishGoogleSignInAction(private val token: String?, private val fragment: SSOFragment) :
    (SSOFragment) -> Unit {
    fun finishGoogleSignIn(target: SSOFragment) {
        // A non-null token is stored on the fragment before performGoogleAuth runs, so that call
        // can read it; a null token shows the request-error string instead.
        if (token != null) {
            fragment.authToken = token
            fragment.performGoogleAuth()
        } else {
            val message = fragment.getString(R.string.gpc_request_error)
            fragment.showErrorMessage(message)
        }
    }

    override fun invoke(p1: SSOFragment) = finishGoogleSignIn(p1)
}
