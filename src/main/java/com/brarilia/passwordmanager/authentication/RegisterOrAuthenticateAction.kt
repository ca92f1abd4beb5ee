package com.brarilia.passwordmanager.authentication

import com.brarilia.passwordmanager.R

class RegisterOrAuthenticateAction(private val fragment: SSOFragment) : () -> Unit {
    /**
     * With no pending error, this does a full registration; otherwise only the profile is updated.
     */
    fun registerOrAuthenticate() {
        if (fragment.pendingError == null) {
            if (fragment.isRegisterFormValid()) {
                fragment.showLoading(fragment.getString(R.string.RegisteringToApplicationServer))

                // The form is registered only after validation passes; the loading indicator is
                // shown before the call.
                fragment.authenticator.register(
                    fragment.firstName,
                    fragment.lastName,
                    fragment.countryCode,
                    fragment.email,
                    fragment.password,
                    continuation = { authenticatorResult ->
                        if (authenticatorResult is AuthEvent.SignedIn) {
                            fragment.ssoContract.onSignedIn(authenticatorResult.user)
                        } else if (authenticatorResult is AuthEvent.ConnectError) {
                            fragment.postAuthError(authenticatorResult)
                        }

                        fragment.hideLoading()
                    })
            }
        } else if (fragment.isRegisterProfileValid()) {
            fragment.showLoading(fragment.getString(R.string.loading))

            // This path sends names and country only, without email or password.
            fragment.authenticator.updateProfile(
                fragment.firstName,
                fragment.lastName,
                fragment.countryCode,
                continuation = { authenticatorResult ->
                    if (authenticatorResult is AuthEvent.SignedIn) {
                        fragment.ssoContract.onSignedIn(authenticatorResult.user)
                    } else if (authenticatorResult is AuthEvent.ConnectError) {
                        fragment.postAuthError(authenticatorResult)
                    }

                    fragment.hideLoading()
                })
        }
    }

    override fun invoke() = registerOrAuthenticate()
}
