/*
 * Runs a sign-in and registration screen that supports email and password, Google and Facebook,
 * plus a step for entering a one-time code. A ViewFlipper holds three pages: child 0 is
 * registration, child 1 is login and child 2 is the code entry page. The tabs switch between 0 and
 * 1, and showAuthError moves to 2 when the backend's error headers ask for a code. Each attempt
 * goes through Authenticator together with a device token kept in SharedPreferences. Success goes
 * to the host activity's SSOListener, and failures go through handleAuthResult. The fields email,
 * password, accessToken and authMethod keep the last attempt so the code page and the resend link
 * can repeat it. onCreateView opens the token storage, onViewCreated creates the Facebook callback
 * manager and wires the views, and onActivityCreated binds the listener.
 */
package com.brarilia.common.sso

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.fragment.app.Fragment

import auth.TokenProvider
import com.brarilia.common.R
import com.brarilia.common.backend.BackendEnvironment
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.material.textfield.TextInputEditText
import app.dialog.MessageDialog
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import prefs.ActivityNavigator
import prefs.ConnectivityUtil
import prefs.UrlBuilder

import java.util.Locale

class SSOFragment : Fragment() {

    /**
     * Created in onViewCreated. onActivityResult hands every result to it, so it must exist before
     * any activity result arrives.
     */
    private lateinit var facebookCallbackManager: CallbackManager
    /**
     * Set in onActivityCreated from the host activity. If the activity does not implement
     * SSOListener, that method throws IllegalStateException instead of setting this field.
     */
    private lateinit var ssoContract: SSOListener

    /**
     * Backed by the private preferences file "trusted_token" opened in onCreateView. Its key
     * "trusted_token" holds the token returned by a successful sign-in. It is overwritten with an
     * empty string when the backend asks for a one-time code.
     */
    private lateinit var trustedTokenStorage: SharedPreferences

    // Never assigned, so every read throws UninitializedPropertyAccessException.
    private lateinit var config: Any

    /**
     * Filled by validateLoginForm or validateRegisterForm. authenticateWithEmail reads it later,
     * so a resend or the code step repeats the last submitted address without reading the form
     * again.
     */
    private var email: String = ""
    private var password: String = ""
    private var fullName: String = ""
    /**
     * Holds whichever provider token was stored last, from Facebook's onSuccess or from
     * handleGoogleSignInResult. Both authenticateWithFacebook and authenticateWithGoogle send this
     * same field.
     */
    private var accessToken: String = ""
    /**
     * Read from the code field by the continue action, then passed on explicitly to the
     * authenticate call that matches authMethod.
     */
    private var otpCode: String? = null

    private val authenticator = Authenticator()

    /**
     * Chooses the dialog title when the backend reports too many retries outside the code page.
     * showLoginTab and showRegisterTab set it.
     */
    enum class AuthType {
        LOGIN,
        REGISTER
    }

    /**
     * Records which provider made the last attempt. Each authenticateWith method sets it, so the
     * continue and resend actions on the code page call the same provider again.
     */
    enum class AuthMethod(val method: String) {
        EMAIL("email"),
        GOOGLE("google"),
        FACEBOOK("facebook")
    }

    private var authType: AuthType = AuthType.LOGIN
    private var authMethod: AuthMethod = AuthMethod.EMAIL

    companion object {
        val TAG: String = SSOActivity::class.java.simpleName

        /**
         * onActivityResult compares this request code to decide whether a result comes from Google
         * sign-in.
         */
        private const val REQUEST_GOOGLE_SIGN_ON = 6

        /**
         * Requested in startFacebookLogin. onSuccess also requires them through getScopes: the
         * access token must hold every one of them before the flow goes on.
         */
        private val facebookPermissions = listOf("public_profile", "email")

        fun getScopes(): List<String> {
            return facebookPermissions
        }
    }

    /**
     * Writes the same text to the error views on all three pages, so the message appears on
     * whichever page is showing. It hides the loading overlay first.
     */
    private fun showErrorMessage(text: String) {
        hideLoading()
        requireView().findViewById<TextView>(R.id.loginError).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.loginError).text = text

        requireView().findViewById<TextView>(R.id.registerError).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.registerError).text = text

        requireView().findViewById<TextView>(R.id.otpError).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.otpError).text = text
    }

    /**
     * The dialog is added to the activity's fragment manager with no tag and committed at once.
     */
    private fun showErrorDialog(title: String, description: String) {
        val dialog = MessageDialog.Builder(requireActivity())
            .setTitle(title)
            .setDescription(description)
            .build()
        val transaction = requireActivity().supportFragmentManager.beginTransaction()

        transaction.add(dialog, null)
        transaction.commit()
    }

    /**
     * Builds the recovery address from BackendEnvironment.webUrl and the recover path string. If
     * no activity can handle the view intent, a toast is shown instead.
     */
    private fun openRecoverPasswordPage() {
        val recoverPasswordUrl =
            UrlBuilder.buildUrl(
                requireContext(),
                BackendEnvironment.webUrl,
                getString(R.string.URLPathRecover)
            )
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.data = Uri.parse(recoverPasswordUrl)

        if (!ActivityNavigator.tryStartActivity(
                requireContext(),
                browserIntent
            )
        ) {
            Toast.makeText(requireContext(), R.string.no_browser_installed, Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Invalid input is marked with isSelected = true and its error view made visible. Valid input
     * clears the mark and hides the error view.
     */
    private fun updateFieldState(inputView: View, errorView: View, isValid: Boolean) {
        inputView.isSelected = !isValid
        errorView.visibility = if (isValid) View.GONE else View.VISIBLE
    }

    private fun validateLoginForm(): Boolean {
        email = requireView().findViewById<EditText>(R.id.loginEmailField).text.toString()
        val isEmailValid = email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
        updateFieldState(
            requireView().findViewById<EditText>(R.id.loginEmailField),
            requireView().findViewById<TextView>(R.id.loginEmailError),
            isEmailValid
        )

        password =
            requireView().findViewById<TextInputEditText>(R.id.loginPasswordField).text.toString()
        // A password passes only with at least 5 characters; the empty check is already covered by
        // the length rule.
        val isPasswordValid = password.isNotEmpty() && password.length >= 5

        updateFieldState(
            requireView().findViewById<TextInputEditText>(R.id.loginPasswordField),
            requireView().findViewById<TextView>(R.id.loginPasswordError),
            isPasswordValid
        )

        return isEmailValid && isPasswordValid
    }

    /**
     * Same pattern as the login form, with a full name added. The name is not trimmed, so any
     * non-empty text passes, including a name made only of spaces.
     */
    private fun validateRegisterForm(): Boolean {
        fullName =
            requireView().findViewById<EditText>(R.id.registerFullNameField).text.toString()
        val isFullNameValid = fullName.isNotEmpty()

        updateFieldState(
            requireView().findViewById<EditText>(R.id.registerFullNameField),
            requireView().findViewById<TextView>(R.id.registerFullNameError),
            isFullNameValid
        )

        email = requireView().findViewById<EditText>(R.id.registerEmailField).text.toString()
        val isEmailValid = email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
        updateFieldState(
            requireView().findViewById<EditText>(R.id.registerEmailField),
            requireView().findViewById<TextView>(R.id.registerEmailError),
            isEmailValid
        )

        password =
            requireView().findViewById<TextInputEditText>(R.id.registerPasswordField).text.toString()
        val isPasswordValid = password.isNotEmpty() && password.length >= 5
        updateFieldState(
            requireView().findViewById<TextInputEditText>(R.id.registerPasswordField),
            requireView().findViewById<TextView>(R.id.registerPasswordError),
            isPasswordValid
        )

        return isFullNameValid && isEmailValid && isPasswordValid
    }

    /**
     * Resets every error view and every selected mark on all three pages. It runs on each tab
     * switch and before each network action through checkNetworkAndRun.
     */
    private fun hideAllErrors() {
        requireView().findViewById<TextView>(R.id.loginError).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.loginEmailError).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.loginPasswordError).visibility = View.GONE
        requireView().findViewById<EditText>(R.id.loginEmailField).isSelected = false
        requireView().findViewById<TextInputEditText>(R.id.loginPasswordField).isSelected = false

        requireView().findViewById<TextView>(R.id.registerError).visibility = View.GONE
        requireView().findViewById<TextView>(
            R.id.registerFullNameError
        ).visibility = View.GONE
        requireView().findViewById<TextView>(
            R.id.registerEmailError
        ).visibility = View.GONE
        requireView().findViewById<TextView>(
            R.id.registerPasswordError
        ).visibility = View.GONE
        requireView().findViewById<EditText>(
            R.id.registerFullNameField
        ).isSelected = false
        requireView().findViewById<EditText>(
            R.id.registerEmailField
        ).isSelected = false
        requireView().findViewById<TextInputEditText>(
            R.id.registerPasswordField
        ).isSelected = false

        requireView().findViewById<EditText>(R.id.editOtpCode).isSelected = false
        requireView().findViewById<TextView>(R.id.otpError).visibility = View.GONE
    }

    /**
     * The order of the checks matters. The captcha, disabled-account and invalid-credentials codes
     * are handled first. Any other failure is first checked for a code request in the headers, and
     * only then matched against the remaining codes.
     */
    private fun showAuthError(error: AuthResult.Failure) {
        when {
            error.error.code == "required_captcha" -> {
                showCaptchaChallenge()
            }
            error.error.code == "disabled_account" -> {
                showErrorMessage(getString(R.string.web_error_disabled_account))
            }
            error.error.code == "invalid_credentials" -> {
                showErrorMessage(getString(R.string.web_error_login_invalid_password))
            }
            else -> {
                val has2FATokenHeader = (error.error.headers["x-brarilia-otp"] == "required")
                // A code is requested only when the header x-brarilia-otp equals "required" and a
                // phone header is present. Its value is shown in the page text before the screen
                // moves to page 2 and the tabs are hidden.
                if (has2FATokenHeader && error.error.headers.containsKey("x-brarilia-phone")) {
                    error.error.headers["x-brarilia-phone"]?.let { phone ->
                        trustedTokenStorage.edit().putString("trusted_token", "").apply()

                        requireView().findViewById<TextView>(R.id.textOtpDescription).text =
                            getString(R.string.otpPhoneEnding, phone)
                        requireView().findViewById<LinearLayout>(R.id.tabsLayout).visibility =
                            View.GONE
                        requireView().findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = 2
                    }
                } else when {
                    // When too many retries are reported outside the code page (child other than
                    // 2), a dialog is shown. Its title follows authType: LOGIN gives the
                    // login-failed title, and REGISTER gives the registration title.
                    error.error.code == "retries_exceeded" &&
                        requireView().findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild != 2 -> {
                        showErrorDialog(
                            getString(
                                when {
                                    authType == AuthType.LOGIN -> R.string.application_login_failed
                                    else -> R.string.ApplicationRegistrationFailure
                                }
                            ),
                            getString(R.string.login_to_many_tries)
                        )
                    }
                    error.error.code == "invalid_credentials" -> {
                        showErrorMessage(getString(R.string.web_error_login_invalid_password))
                    }
                    error.error.code == "invalid_otp" -> {
                        // Clears the entered code so the user types a new one before continuing.
                        requireView().findViewById<EditText>(R.id.editOtpCode).setText("")
                        showErrorMessage(getString(R.string.txt_otp_error_wrong_code))
                    }
                    error.error.code == "expired_otp" -> {
                        requireView().findViewById<EditText>(R.id.editOtpCode).setText("")
                        showErrorMessage(getString(R.string.txt_otp_error_expired_code))
                    }
                    // Reached only while page 2 is showing, because the earlier branch with the
                    // same code handles every other page.
                    error.error.code == "retries_exceeded" -> {
                        requireView().findViewById<EditText>(R.id.editOtpCode).setText("")
                        showErrorMessage(getString(R.string.txt_otp_error_retries_exceeded))
                    }
                    error.error.code == "21111" -> {
                        showErrorMessage(getString(R.string.web_error_existing_account))
                    }
                    error.error.code == "911" -> {
                        showErrorMessage(getString(R.string.backend_password_complexity_too_low))
                    }
                    else -> {
                        showErrorMessage(getString(R.string.backend_unknown_error))
                    }
                }
            }
        }
    }

    /**
     * The keyboard is hidden only when some view in the activity has focus and the input method is
     * accepting text; otherwise nothing happens.
     */
    private fun hideKeyboard() {
        val inputMethodManager =
            requireContext().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = requireActivity().currentFocus
        if (view != null) {
            if (inputMethodManager.isAcceptingText)
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Page 1 of the flipper is the login form. Selecting it also restores the tabs, which the code
     * page hides.
     */
    private fun showLoginTab() {
        hideAllErrors()
        requireView().findViewById<LinearLayout>(R.id.tabsLayout).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.registerTab).isSelected = false
        requireView().findViewById<TextView>(R.id.loginTab).isSelected = true
        requireView().findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = 1
        authType = AuthType.LOGIN
    }

    /**
     * Page 0 of the flipper is the registration form.
     */
    private fun showRegisterTab() {
        hideAllErrors()
        requireView().findViewById<LinearLayout>(R.id.tabsLayout).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.registerTab).isSelected = true
        requireView().findViewById<TextView>(R.id.loginTab).isSelected = false
        requireView().findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = 0
        authType = AuthType.REGISTER
    }

    /**
     * Wires every click and editor action in the inflated view. It is called once from
     * onViewCreated, so requireView is valid here.
     */
    private fun setupActions() {
        requireView().findViewById<TextView>(R.id.registerTab).setOnClickListener {
            showRegisterTab()
        }

        requireView().findViewById<TextView>(R.id.loginTab).setOnClickListener {
            showLoginTab()
        }

        // One listener is shared by the Google buttons on both the register and the login page.
        // Like most actions, it runs through checkNetworkAndRun.
        val googlePlusOnClickListener = View.OnClickListener {
            checkNetworkAndRun {
                startGoogleLogin()
            }
        }

        requireView().findViewById<FrameLayout>(
            R.id.registerGoogleAction
        ).setOnClickListener(googlePlusOnClickListener)

        requireView().findViewById<FrameLayout>(
            R.id.loginGoogleLogin
        ).setOnClickListener(googlePlusOnClickListener)

        var facebookOnClickListener = View.OnClickListener {
            checkNetworkAndRun {
                startFacebookLogin()
            }
        }

        requireView().findViewById<FrameLayout>(
            R.id.registerFacebookAction
        ).setOnClickListener(facebookOnClickListener)

        requireView().findViewById<FrameLayout>(
            R.id.loginFacebookAction
        ).setOnClickListener(facebookOnClickListener)

        // authenticateWithEmail shows its own loading text, so this handler only validates the
        // form first.
        requireView().findViewById<TextView>(R.id.loginAction).setOnClickListener {
            checkNetworkAndRun {
                if (validateLoginForm()) {
                    authenticateWithEmail()
                }
            }
        }

        requireView().findViewById<TextView>(R.id.registerAction).setOnClickListener {
            checkNetworkAndRun {
                if (validateRegisterForm()) {
                    // Registration shows the loading overlay before the call. The callback then
                    // routes success to the listener and failure to handleAuthResult, and hides
                    // the overlay in both cases.
                    showLoading(getString(R.string.RegisteringToApplicationServer))
                    authenticator.performEmailRegister(
                        fullName,
                        email,
                        password
                    ) { authenticateResult ->
                        when (authenticateResult) {
                            is AuthResult.Success -> {
                                ssoContract.onUserReady(authenticateResult.user)
                            }
                            is AuthResult.Failure -> {
                                handleAuthResult(authenticateResult)
                            }
                        }
                        hideLoading()
                    }
                }
            }
        }

        requireView().findViewById<TextView>(R.id.continueAction).setOnClickListener {
            hideKeyboard()

            // The error text is set to the empty-code message before updateFieldState runs. That
            // view therefore shows this message when the code is empty, and is hidden when a code
            // was entered.
            otpCode = requireView().findViewById<EditText>(R.id.editOtpCode).text.toString()
            val isOtpValid = otpCode?.isNotEmpty() == true
            requireView().findViewById<TextView>(
                R.id.otpError
            ).text = getString(
                R.string.txt_otp_error_empty_code
            )
            updateFieldState(
                requireView().findViewById<EditText>(R.id.editOtpCode),
                requireView().findViewById<TextView>(R.id.otpError),
                isOtpValid
            )

            // checkNetworkAndRun calls hideAllErrors before it dispatches, so the error state from
            // the validation above is cleared before the request is sent.
            if (isOtpValid) {
                checkNetworkAndRun {
                    // Routes the code to the provider of the last attempt. Email reuses the stored
                    // email and password, and the social providers reuse accessToken.
                    when (authMethod) {
                        AuthMethod.EMAIL -> {
                            authenticateWithEmail(otpCode = otpCode)
                        }
                        AuthMethod.GOOGLE -> {
                            authenticateWithGoogle(otpCode = otpCode)
                        }
                        AuthMethod.FACEBOOK -> {
                            authenticateWithFacebook(otpCode = otpCode)
                        }
                    }
                }
            }
        }

        requireView().findViewById<TextView>(R.id.forgotPasswordAction).setOnClickListener {
            checkNetworkAndRun {
                openRecoverPasswordPage()
            }
        }

        // Pressing Done on the keyboard clicks the matching action button. Validation and the
        // network check therefore run exactly as they do for a tap.
        requireView().findViewById<TextInputEditText>(
            R.id.loginPasswordField
        ).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                requireView().findViewById<TextView>(R.id.loginAction).performClick()
                true
            } else {
                false
            }
        }

        requireView().findViewById<TextInputEditText>(
            R.id.registerPasswordField
        ).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                requireView().findViewById<TextView>(R.id.registerAction).performClick()
                true
            } else {
                false
            }
        }

        requireView().findViewById<EditText>(R.id.editOtpCode).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                requireView().findViewById<TextView>(R.id.continueAction).performClick()
                true
            } else {
                false
            }
        }

        requireView().findViewById<TextView>(R.id.resendCode).apply {
            // Adds underline to the existing paint flags with a bitwise or, keeping any other
            // flags set.
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                checkNetworkAndRun {
                    // The sign-in that asked for the code is repeated without one, so a new code
                    // is sent; email reuses the stored email and password.
                    when (authMethod) {
                        AuthMethod.EMAIL -> authenticateWithEmail()
                        AuthMethod.GOOGLE -> authenticateWithGoogle()
                        AuthMethod.FACEBOOK -> authenticateWithFacebook()
                    }
                }
            }
        }

        requireView().findViewById<TextView>(R.id.forgotPasswordAction).setOnClickListener {
            openRecoverPasswordPage()
        }
    }

    /**
     * Sets the text and shows the overlay directly. hideLoading is the only method in this class
     * that hides it again.
     */
    fun showLoading(text: String) {
        requireView().findViewById<TextView>(R.id.loadingText).text = text
        requireView().findViewById<FrameLayout>(R.id.loading).visibility = View.VISIBLE
    }

    /**
     * Posts through runOnUiThread, so it can be called from the authentication callbacks and from
     * the Anko uiThread block.
     */
    fun hideLoading() {
        requireActivity().runOnUiThread {
            requireView().findViewById<FrameLayout>(R.id.loading).visibility = View.GONE
        }
    }

    /**
     * Always hides the keyboard and every error first. When no network is available, it writes the
     * no-network message to all three error views and returns without running the function.
     */
    fun checkNetworkAndRun(function: () -> Unit) {
        hideKeyboard()
        hideAllErrors()
        if (!ConnectivityUtil.isNetworkAvailable(requireContext())) {
            val noNetwork = getString(R.string.refresh_no_network)
            requireView().findViewById<TextView>(R.id.loginError).text = noNetwork
            requireView().findViewById<TextView>(R.id.loginError).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.registerError).text = noNetwork
            requireView().findViewById<TextView>(R.id.registerError).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.otpError).text = noNetwork
            requireView().findViewById<TextView>(R.id.otpError).visibility = View.VISIBLE
            return
        }

        function()
    }

    fun showCaptchaChallenge() {
        config
    }

    /**
     * The listener is told about the failure first. The error UI is then updated on the UI thread,
     * because showAuthError touches views.
     */
    fun handleAuthResult(error: AuthResult.Failure) {
        ssoContract.onError(error)
        requireActivity().runOnUiThread {
            showAuthError(error)
        }
    }

    /**
     * A callback is registered on every call, and then login starts with this fragment as the
     * caller. The result comes back through onActivityResult into facebookCallbackManager, which
     * calls onSuccess, onCancel or onError.
     */
    fun startFacebookLogin() {
        showLoading(getString(R.string.connecting_with_facebook))
        LoginManager.getInstance().registerCallback(
            facebookCallbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    if (result != null) {
                        val accessToken = result.accessToken
                        val acceptedPermissions = accessToken.permissions
                        // The flow continues only when every permission in getScopes was granted.
                        // Otherwise an error is shown.
                        if (acceptedPermissions.containsAll(getScopes())) {
                            // The qualified name is needed because the local val accessToken
                            // shadows the field. Without it, the token would not reach
                            // authenticateWithFacebook.
                            this@SSOFragment.accessToken = accessToken.token
                            authenticateWithFacebook()
                        } else {
                            showErrorMessage(getString(R.string.fbc_request_error))
                        }
                    } else {
                        showErrorMessage(getString(R.string.fbc_request_error))
                    }
                }

                override fun onCancel() {
                    showErrorMessage(getString(R.string.fbc_request_error))
                }

                override fun onError(error: FacebookException) {
                    showErrorMessage(getString(R.string.fbc_request_error))
                }
            })

        LoginManager.getInstance().logInWithReadPermissions(this, facebookPermissions)
    }

    fun startGoogleLogin() {
        showLoading(getString(R.string.connecting_with_google))
        config
    }

    /**
     * Fetches an OAuth token for the profile and email scopes off the main thread with Anko's
     * doAsync. It then continues on the UI thread: a token leads to the Google authentication, and
     * null shows the request error.
     */
    fun handleGoogleSignInResult(account: GoogleSignInAccount) {
        val scopes = "oauth2:profile email"
        doAsync {
            val token = TokenProvider.getToken(
                requireContext().applicationContext,
                account.account,
                scopes
            )

            uiThread {
                if (token != null) {
                    accessToken = token
                    authenticateWithGoogle()
                } else {
                    showErrorMessage(getString(R.string.gpc_request_error))
                }
            }
        }
    }

    /**
     * Returns true only when the code page is showing. In that case it goes back to the login page
     * (child 1) and shows the tabs again, even if the attempt started from registration. It
     * returns false otherwise.
     */
    fun handleBackFromOtp(): Boolean {
        return if (requireView().findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == 2) {
            requireView().findViewById<LinearLayout>(R.id.tabsLayout).visibility = View.VISIBLE
            requireView().findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = 1
            true
        } else
            false
    }

    /**
     * trustToken is true whenever a non-empty token is stored; otherwise it follows the checkbox.
     * Example: a stored "" with the box unchecked sends false along with trustedToken "". On
     * success, a returned token replaces the stored one before the listener is told.
     */
    fun authenticateWithFacebook(otpCode: String? = null, captcha: String? = null) {
        authMethod = AuthMethod.FACEBOOK

        val trustedToken = trustedTokenStorage.getString("trusted_token", null)
        authenticator.performFacebookAuth(
            accessToken,
            captcha,
            otpCode,
            trustToken = if (trustedToken?.isNotEmpty() == true)
                true
            else
                requireView().findViewById<CheckBox>(
                    R.id.checkboxTrustDevice
                ).isChecked,
            trustedToken = trustedToken
        ) { authenticateResult ->
            when (authenticateResult) {
                is AuthResult.Success -> {
                    authenticateResult.token?.let {
                        trustedTokenStorage.edit().putString("trusted_token", it).apply()
                    }
                    ssoContract.onUserReady(authenticateResult.user)
                }
                is AuthResult.Failure -> {
                    handleAuthResult(authenticateResult)
                }
            }
            hideLoading()
        }
    }

    /**
     * Same flow as the Facebook method, using the token stored by handleGoogleSignInResult. This
     * method does not show the loading overlay itself.
     */
    fun authenticateWithGoogle(otpCode: String? = null, captcha: String? = null) {
        authMethod = AuthMethod.GOOGLE

        val trustedToken = trustedTokenStorage.getString("trusted_token", null)
        authenticator.performGoogleAuth(
            accessToken,
            captcha,
            otpCode,
            trustToken = if (trustedToken?.isNotEmpty() == true)
                true
            else
                requireView().findViewById<CheckBox>(
                    R.id.checkboxTrustDevice
                ).isChecked,
            trustedToken = trustedToken
        ) { authResult ->
            when (authResult) {
                is AuthResult.Success -> {
                    authResult.token?.let {
                        trustedTokenStorage.edit().putString("trusted_token", it).apply()
                    }
                    ssoContract.onUserReady(authResult.user)
                }
                is AuthResult.Failure -> {
                    handleAuthResult(authResult)
                }
            }
            hideLoading()
        }
    }

    /**
     * Unlike the social methods, this one shows its own loading text. The captcha parameter comes
     * before otpCode, so callers pass the code by name.
     */
    fun authenticateWithEmail(captchaString: String? = null, otpCode: String? = null) {
        authMethod = AuthMethod.EMAIL

        showLoading(getString(R.string.LoginToApplicationServer))
        val trustedToken = trustedTokenStorage.getString("trusted_token", null)
        authenticator.performEmailLogin(
            email,
            password,
            captchaString,
            otpCode,
            trustToken = if (trustedToken?.isNotEmpty() == true)
                true
            else
                requireView().findViewById<CheckBox>(
                    R.id.checkboxTrustDevice
                ).isChecked,
            trustedToken = trustedToken
        ) { authResult ->
            when (authResult) {
                is AuthResult.Success -> {
                    authResult.token?.let {
                        trustedTokenStorage.edit().putString("trusted_token", it).apply()
                    }
                    ssoContract.onUserReady(authResult.user)
                }
                is AuthResult.Failure -> {
                    handleAuthResult(authResult)
                }
            }
            hideLoading()
        }
    }

    /**
     * ssoContract is bound here, after onViewCreated has already wired the listeners. Its methods
     * are therefore only used once the user acts.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activity is SSOListener)
            ssoContract = activity as SSOListener
        else
            throw IllegalStateException("the activity ${activity?.localClassName} does not implement required interface('SSOContract')")

        val listener = ssoContract.getListener()
        config
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is passed to the Facebook callback manager first. Only results with
        // REQUEST_GOOGLE_SIGN_ON are then handled as Google sign-in.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_GOOGLE_SIGN_ON) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // A failed sign-in throws ApiException from getResult, and the catch below
                    // shows an error.
                    val signInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data)
                    val account =
                        signInAccountTask.getResult(ApiException::class.java)

                    if (account != null) {
                        handleGoogleSignInResult(account)
                    }
                } catch (e: ApiException) {
                    showErrorMessage(getString(R.string.backend_unknown_error))
                }
            } else {
                // A cancelled or failed Google sign-in activity only hides the overlay, and no
                // error message is shown.
                hideLoading()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Opened here, before the layout is inflated, because every authenticate method reads this
        // storage.
        trustedTokenStorage =
            requireContext().getSharedPreferences("trusted_token", Context.MODE_PRIVATE)
        return inflater.inflate(R.layout.activity_sso, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created before setupActions wires the Facebook buttons, so a login can register its
        // callback on this manager.
        facebookCallbackManager = CallbackManager.Factory.create()

        // The notice string is formatted with the device language code and parsed as HTML.
        // LinkMovementMethod makes its links respond to taps.
        requireView().findViewById<TextView>(
            R.id.registerTermsAndConditions
        ).text = Html.fromHtml(getString(R.string.gdpr_new_notice, Locale.getDefault().language))
        requireView().findViewById<TextView>(
            R.id.registerTermsAndConditions
        ).movementMethod = LinkMovementMethod.getInstance()

        requireView().findViewById<TextView>(
            R.id.loginTermsAndConditions
        ).text = Html.fromHtml(getString(R.string.gdpr_new_notice, Locale.getDefault().language))
        requireView().findViewById<TextView>(
            R.id.loginTermsAndConditions
        ).movementMethod = LinkMovementMethod.getInstance()

        // Copies the typeface of the email field onto the password field, so both fields on the
        // page use the same font.
        requireView().findViewById<TextInputEditText>(
            R.id.registerPasswordField
        ).typeface = requireView().findViewById<EditText>(R.id.registerEmailField).typeface

        requireView().findViewById<TextInputEditText>(
            R.id.loginPasswordField
        ).typeface = requireView().findViewById<EditText>(R.id.loginEmailField).typeface

        setupActions()
        // The click runs showLoginTab, so the screen opens on the login page with authType set to
        // LOGIN and all errors hidden.
        requireView().findViewById<TextView>(R.id.loginTab).performClick()
    }
}
