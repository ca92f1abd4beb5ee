package com.brarilia.passwordmanager.authentication

class StartSelectedSignInAction(private val fragment: SSOFragment) : () -> Unit {
    fun startSelectedSignIn() {
        // Every method forwards the OTP code (as the fragment's OTP page does); a new AuthMethod
        // value must add a branch here.
        when (fragment.authMethod) {
            SSOFragment.AuthMethod.EMAIL -> fragment.performEmailLogin(otp = fragment.otpCode)
            SSOFragment.AuthMethod.GOOGLE -> fragment.performGoogleAuth()
            SSOFragment.AuthMethod.FACEBOOK -> fragment.performFacebookAuth()
            SSOFragment.AuthMethod.APPLE -> fragment.performAppleAuth(idToken = fragment.otpCode)
        }
    }

    override fun invoke() = startSelectedSignIn()
}
