/*
 * Screen callbacks that VerifyAccountViewModel uses to report verification, resend and reCAPTCHA
 * results.
 */
package com.brarilia.passwordmanager.authentication.viewModels

interface VerifyNavigator {

    fun navigateToHome()

    fun showResendSuccess()

    fun showResendError()

    fun showVerifyError()

    fun showRecaptchaError()
}
