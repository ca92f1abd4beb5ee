package com.brarilia.passwordmanager.authentication

class StartSelectedSignInAction(private val fragment: SSOFragment) : () -> Unit {
    fun startSelectedSignIn() {
        // The same OTP code is forwarded whichever method is selected; a new AuthMethod value must
        // add a branch here.
        when (fragment.authMethod) {
            SSOFragment.AuthMethod.EMAIL -> fragment.proceedWithEmail(otp = fragment.otpCode)
            SSOFragment.AuthMethod.GOOGLE -> fragment.continueWithGoogle(otp = fragment.otpCode)
            SSOFragment.AuthMethod.FACEBOOK -> fragment.continueWithFacebook(otp = fragment.otpCode)
            SSOFragment.AuthMethod.APPLE -> fragment.continueWithApple(otp = fragment.otpCode)
        }
    }

    override fun invoke() = startSelectedSignIn()
}
