/*
 * Handles the register action along one of two paths, chosen by whether the fragment holds a
 * pending error. With none, it checks the form and registers a new account by email. Otherwise, it
 * checks the profile and updates the user's names. Both paths first show a loading message. A
 * SignedIn result then goes to the SSO contract, and a ConnectError goes to the fragment's error
 * handler. Every result that arrives dismisses the loading message.
 */
package com.brarilia.passwordmanager.authentication

import com.brarilia.passwordmanager.R

class RegisterOrAuthenticateAction(private val fragment: SSOFragment) : () -> Unit {
    fun registerOrAuthenticate() {
        // The path depends only on pendingError, not on what the form holds. For example, a null
        // pendingError with an invalid form does nothing here: no loading message appears and no
        // request is sent.
        if (fragment.pendingError == null) {
            if (fragment.isRegisterFormValid()) {
                fragment.showLoading(fragment.getString(R.string.RegisteringToApplicationServer))

                fragment.authenticator.performEmailRegister(
                    fragment.firstName,
                    fragment.lastName,
                    fragment.countryCode,
                    fragment.email,
                    fragment.password,
                    onEvent = { authenticatorResult ->
                        if (authenticatorResult is AuthEvent.SignedIn) {
                            // Results other than SignedIn and ConnectError match neither branch,
                            // but they still reach dismissLoading below.
                            fragment.ssoContract.onSignedIn(authenticatorResult.user)
                        } else if (authenticatorResult is AuthEvent.ConnectError) {
                            fragment.handleAuthError(authenticatorResult)
                        }

                        fragment.dismissLoading()
                    })
            }
        } else if (fragment.validateRegisterProfile()) {
            fragment.showLoading(fragment.getString(R.string.loading))

            // This path sends the names only (Authenticator.updateUser takes no country), without
            // email or password.
            fragment.authenticator.updateUser(
                null,
                fragment.firstName,
                fragment.lastName,
                onResult = { authenticatorResult ->
                    if (authenticatorResult is AuthEvent.SignedIn) {
                        fragment.ssoContract.onSignedIn(authenticatorResult.user)
                    } else if (authenticatorResult is AuthEvent.ConnectError) {
                        fragment.handleAuthError(authenticatorResult)
                    }

                    fragment.dismissLoading()
                })
        }
    }

    override fun invoke() = registerOrAuthenticate()
}
