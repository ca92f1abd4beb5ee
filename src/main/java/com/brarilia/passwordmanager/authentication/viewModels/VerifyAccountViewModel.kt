/*
 * Drives the email-verification screen: it resends the verification email, checks whether the
 * account is now verified, and retries a rejected resend with a reCAPTCHA token. Results from
 * ConnectClient callbacks and the reCAPTCHA client are reported only through the navigator, which
 * must be set before resendEmail, verifyAccount or verifyWithRecaptcha run. Verification counts as
 * complete when the fetched profile has a non-empty gdprConfirm attribute.
 */
package com.brarilia.passwordmanager.authentication.viewModels

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.model.Result2 as ConnectResponse
import com.brarilia.connect.ConnectClient
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.logout.LogoutUtils
import com.google.android.recaptcha.RecaptchaAction
import app.di.AppComponentHolder
import kotlinx.coroutines.launch

class VerifyAccountViewModel : ViewModel() {

    lateinit var navigator: VerifyNavigator

    /**
     * Resolved once, on first read. If the repository has no current email, the user is logged out
     * with a profile error and the value stays an empty string for the life of this view model.
     */
    val email: String by lazy {
        AppComponentHolder.getAppComponent().dataRepo.currentEmail() ?: run {
            LogoutUtils.logout(PManagerApplication.instance, LogoutUtils.LogoutType.USER_PROFILE_ERROR)
            ""
        }
    }

    fun logoutRequested() {
        LogoutUtils.logout(PManagerApplication.instance, LogoutUtils.LogoutType.USER_REQUESTED)
    }

    fun resendEmail(
        activity: Activity,
        recaptchaToken: String? = null,
    ) {
        // recaptchaToken is null on the first attempt. verifyWithRecaptcha calls back here with a
        // token, so a second 918 response starts another reCAPTCHA round.
        ConnectClient.resendEmailVerification(
            recaptchaToken = recaptchaToken
        ) { connectResponse ->
            when (connectResponse) {
                is ConnectResponse.Success -> navigator.showResendSuccess()
                is ConnectResponse.Error -> {
                    when (connectResponse.code) {
                        // Error 918: the request has to be repeated with a reCAPTCHA token
                        "918" -> verifyWithRecaptcha(activity)
                        else -> navigator.showResendError()
                    }
                }
            }
        }
    }

    fun verifyAccount() {
        ConnectClient.me { connectResponse ->
            if (connectResponse is ConnectResponse.Success) {
                // A null or empty gdprConfirm and a non-success response both end in the verify
                // error.
                if (!connectResponse.result.data?.attributes?.gdprConfirm.isNullOrEmpty()) {
                    navigator.navigateToHome()
                } else {
                    navigator.showVerifyError()
                }
            } else {
                navigator.showVerifyError()
            }
        }
    }

    fun verifyWithRecaptcha(activity: Activity) {
        // Launched in viewModelScope, so the reCAPTCHA call is cancelled when the view model is
        // cleared. If no recaptchaClient exists, it returns silently without calling the
        // navigator.
        viewModelScope.launch {
            val recaptchaClient = PManagerApplication.instance.recaptchaClient ?: return@launch
            // An empty token is dropped without showing any error; only a failed execute shows the
            // reCAPTCHA error.
            recaptchaClient
                .execute(RecaptchaAction.LOGIN)
                .onSuccess { token ->
                    if (token.isNotEmpty()) resendEmail(activity, token)
                }
                .onFailure { navigator.showRecaptchaError() }
        }
    }
}
