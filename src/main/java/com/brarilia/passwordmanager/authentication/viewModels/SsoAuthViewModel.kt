/*
 * Handles the result of single sign-on. It records tracking events, saves the user's name and
 * email locally, and then either sends the user to sign-up or logs in to the password-manager
 * backend. onUserAuthenticated passes this view model to PMRequestHandler.login as the
 * AuthCallback, so the backend result comes back through onSuccess or onError. Every outcome is
 * reported through the navigator, which must be assigned first. startTime is a public field that
 * this class never sets; onUserAuthenticated measures elapsed time from it.
 */
package com.brarilia.passwordmanager.authentication.viewModels

import androidx.lifecycle.ViewModel
import com.brarilia.connect.ConnectClient
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.authentication.AuthErrorEventProperties
import com.brarilia.passwordmanager.authentication.AuthEvent
import com.brarilia.passwordmanager.authentication.SSOFragment
import com.brarilia.passwordmanager.authentication.trackOeAuth
import com.brarilia.passwordmanager.authentication.trackOeAuthFailed
import com.brarilia.passwordmanager.authentication.trackOEAuthInitiated
import com.brarilia.passwordmanager.backend.AuthCallback
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.backend.models.PMAuthResponse
import com.brarilia.passwordmanager.tracking.Tracking
import profile.LocalUserProfile
import crash.CrashReporter
import com.brarilia.oauth2.model.UserProfile

class SsoAuthViewModel : ViewModel(), AuthCallback {
    val app: PManagerApplication = PManagerApplication.instance

    /**
     * Must be assigned before onUserAuthenticated or any AuthCallback method runs; otherwise the
     * lateinit access throws UninitializedPropertyAccessException.
     */
    lateinit var navigator: AuthNavigator
    var startTime = 0L

    override fun onSuccess(
        response: PMAuthResponse,
        isLogin: Boolean,
    ) {
        // response is declared non-null, so the safe calls only guard data and user; distinctId
        // can still be null and is passed on unchanged.
        val distinctId = response?.data?.user?.distinctId
        // A login result goes home with the distinct id, while a non-login result sends the user
        // to the login screen; loading is not hidden on either path.
        if (isLogin) {
            navigator.navigateHome(distinctId)
        } else {
            navigator.navigateToLogin()
        }
    }

    override fun onError(
        statusCode: Int,
        message: String,
    ) {
        // Loading is hidden for every error before the status is checked.
        navigator.hideLoading()
        // A 401 returns the user to login. Any other status marks the user as not logged in and
        // clears stored tokens without navigating.
        if (statusCode == 401) {
            navigator.navigateToLogin()
        } else {
            AppPreferences.setUserLoggedInAtOe(PManagerApplication.instance, false)
            ConnectClient.clearTokens()
        }
    }

    fun onUserAuthenticated(
        user: UserProfile,
        authType: SSOFragment.AuthType,
        authMethod: SSOFragment.AuthMethod,
    ) {
        // The logged-in flag is set before the backend login runs, so on a non-401 failure onError
        // is what resets it to false.
        AppPreferences.setUserLoggedInAtOe(app, true)

        val elapsedTime = Tracking.secondsSince(startTime)
        trackOeAuth(
            isLogin = authType == SSOFragment.AuthType.LOGIN,
            authMethodName(authMethod),
            elapsedTime,
        )

        // A missing email is only reported here and processing continues. The login branch below
        // throws on a null email, but an empty email is passed through.
        if (user.email.isNullOrEmpty()) {
            CrashReporter.getInstance().recordException(RuntimeException("Null email received from OE"))
        }

        LocalUserProfile().apply {
            email = user.email
            firstName = user.firstName
            lastName = user.lastName
            save()
        }

        // An empty GDPR confirmation date routes to sign-up with no backend call. Otherwise
        // loading stays visible until onError hides it or onSuccess navigates away.
        if (user.gdprConfirmDate.isEmpty()) {
            navigator.navigateToSignUp()
        } else {
            navigator.showLoading()
            PMRequestHandler.login(
                app,
                user.email ?: throw RuntimeException("Null email"),
                this,
            )
        }
    }

    fun trackAuthStarted(
        authType: SSOFragment.AuthType,
        authMethod: SSOFragment.AuthMethod,
    ) {
        trackOEAuthInitiated(
            isLogin = authType == SSOFragment.AuthType.LOGIN,
            authMethodName(authMethod),
        )
    }

    fun onAuthFailed(
        authType: SSOFragment.AuthType,
        authMethod: SSOFragment.AuthMethod,
        error: AuthEvent.ConnectError?,
    ) {
        val isLogin = authType == SSOFragment.AuthType.LOGIN
        val authErrorEventProperties =
            AuthErrorEventProperties(
                error = error?.connectError,
                authType = authMethod.method,
                isLogin = isLogin,
            )
        trackOeAuthFailed(authErrorEventProperties)

        // Tokens are cleared and a generic exception is recorded on every failure; no navigator
        // method is called, so the screen stays where it is.
        ConnectClient.clearTokens()
        CrashReporter.getInstance().recordException(RuntimeException("Auth failed"))
    }

    /**
     * Any AuthMethod value other than FACEBOOK, GOOGLE and APPLE falls back to the "email" label
     * in tracking events.
     */
    fun authMethodName(authMethod: SSOFragment.AuthMethod): String {
        return when (authMethod) {
            SSOFragment.AuthMethod.FACEBOOK -> "facebook"
            SSOFragment.AuthMethod.GOOGLE -> "google"
            SSOFragment.AuthMethod.APPLE -> "apple"
            else -> "email"
        }
    }
}
