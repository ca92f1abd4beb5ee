/*
 * Turns on Facebook SDK auto-initialization and fully initializes the SDK before asking the
 * fragment to start Facebook sign-in.
 */
package com.brarilia.passwordmanager.authentication

import com.facebook.FacebookSdk

class StartFacebookSignInAction(private val fragment: SSOFragment) : () -> Unit {
    fun startFacebookSignIn() {
        FacebookSdk.setAutoInitEnabled(true)
        FacebookSdk.fullyInitialize()

        fragment.startFacebookSignIn()
    }

    override fun invoke() = startFacebookSignIn()
}
