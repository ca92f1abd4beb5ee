/*
 * Runs sign-in and registration by email, Google, Facebook and Apple inside one fragment whose
 * view flipper pages are registration credentials (0), registration profile (1), login (2) and
 * one-time code (3). Each provider flow first obtains a provider token, keeps it in authToken and
 * then calls the matching perform…Auth method, which hands it to Authenticator together with any
 * captcha token, OTP code and saved trusted-device token. Each Authenticator callback either
 * stores a returned trusted token and notifies the host AuthListener, or goes to handleAuthError,
 * which may repeat the same attempt with a captcha, open the code page or jump to the profile
 * page. authMethod and otpCode are the shared state that lets the captcha, continue and resend
 * paths repeat the last attempt. ssoContract and config are lateinit and are set only in
 * onActivityCreated, so the host activity must implement AuthListener.
 */
package com.brarilia.passwordmanager.authentication

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import auth.GoogleTokenFetcher
import com.brarilia.common.backend.BackendEnvironment
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.AppDisabledActivity
import com.brarilia.passwordmanager.activities.UpdateActivity
import com.brarilia.passwordmanager.authentication.activities.SSOActivity
import com.brarilia.passwordmanager.userAccount.user.EmbargoStatus
import com.brarilia.passwordmanager.utils.SpannableLinkHelper.makeLinksOpenInApp
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.recaptcha.RecaptchaAction
import com.google.gson.Gson
import app.dialog.MessageDialog
import kotlinx.android.synthetic.main.appple_authentication_dialog.view.*
import kotlinx.android.synthetic.main.fragment_login.*
import kotlinx.coroutines.launch
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import prefs.ActivityNavigator
import prefs.ConnectivityUtil
import util.UrlUtil
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID

/**
 * Keeps form input and retry state in fields because click listeners, text watchers and
 * Authenticator callbacks read and write it at different moments.
 */
class SSOFragment : Fragment() {

    companion object {

        /**
         * Uses the simple name of SSOActivity, not of this fragment.
         */
        val TAG = SSOActivity::class.java.simpleName
        /**
         * Requested at Facebook login and checked again in onSuccess; the attempt fails unless the
         * granted permissions contain both entries.
         */
        val defaultPermissions = listOf("public_profile", "email")
    }

    /**
     * Supplied by the host through getUiState in onActivityCreated. appleServiceId has no default,
     * so every host must pass it; it becomes the client_id of the Apple authorize URL. A null
     * googleClientId hides the Google register button and makes startGoogleSignIn only dismiss the
     * loader.
     */
    data class Config(
        val appIcon: Drawable? = null,
        val description: String? = null,
        val googleClientId: String? = null,
        val captchaToken: String? = null,
        val captchaID: String? = null,
        val alreadyRegistered: Boolean = false,
        val displayTrustedDeviceOption: Boolean = false,
        val trustedDeviceToken: String? = null,
        val appleServiceId: String
    )

    /**
     * The register text watchers fill email and password with trimmed text, but
     * validateLoginFields and validateRegisterCredentials overwrite them with untrimmed field text
     * just before they are sent.
     */
    internal var email = ""
    internal var password = ""
    internal var firstName = ""
    internal var lastName = ""
    /**
     * ISO country code such as "FR"; set only by picking a dropdown entry or by
     * showRegistrationWithCountry when the code matches a listed name, so typing a country name
     * leaves it empty.
     */
    internal var countryCode = ""
    /**
     * Holds the provider credential (the Apple authorization code, the Google token or the
     * Facebook access token).
     * It is reused unchanged when a captcha or OTP retry re-runs the same method.
     */
    internal var authToken: String = ""
    /**
     * Null means no code is sent. The continue button sets it, while resend, startGoogleSignIn and
     * startFacebookSignIn clear it, so a stale code is not reused on a fresh attempt.
     */
    internal var otpCode: String? = null
    /**
     * Parsed from a status "10001" error; showRegistrationWithCountry copies its names into the
     * profile page. Switching tabs clears it.
     */
    internal var pendingError: ProfileMissingFields? = null

    internal val authenticator = Authenticator()

    /**
     * Created in onViewCreated and fed every activity result, which is how Facebook login results
     * reach the callback registered in startFacebookSignIn.
     */
    lateinit var facebookCallbackManager: CallbackManager
    lateinit var config: Config

    /**
     * Changed only by the tab methods; it picks the title of the too-many-tries dialog and which
     * tab is highlighted on the profile page.
     */
    var authType = AuthType.LOGIN
        private set

    /**
     * Opened in onCreateView. Its "trusted_token" key holds the token returned by the last
     * successful sign-in, and handleAuthError empties it when a code is required.
     */
    lateinit var trustedTokenStorage: SharedPreferences

    /**
     * Display country name to locale, built in onViewCreated; countryNames lists its keys in
     * insertion order.
     */
    lateinit var countriesMap: Map<String, Locale>
    lateinit var countryNames: List<String>

    /**
     * The host activity, cast in onActivityCreated; it receives sign-in starts, successes and
     * errors.
     */
    lateinit var ssoContract: AuthListener

    /**
     * Set at the start of every perform…Auth method and of startAppleSignIn; the captcha, continue
     * and resend paths dispatch on it to repeat the same kind of attempt.
     */
    var authMethod: AuthMethod = AuthMethod.EMAIL
        private set

    /**
     * Runs after onCreateView, so trustedTokenStorage already exists. Listeners are wired before
     * the login tab is clicked, so the first page shown is the login page with all errors reset.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        facebookCallbackManager = CallbackManager.Factory.create()

        applyTermsLinks()

        // Each password field takes the typeface of the email field above it, so the two inputs of
        // a form render in the same font.
        registerPasswordField.typeface = registerEmailField.typeface
        loginPasswordField.typeface = loginEmailField.typeface

        // Map display country names to their locales
        val allCountries = Locale.getAvailableLocales().toList().filter { it.displayCountry.trim().isNotBlank() }
        // A LinkedHashMap keeps the order of getAvailableLocales. Several locales share one
        // display country; with an English default, en_US and es_US both yield "United States", so
        // the later locale replaces the value while the key keeps its first position.
        val localesByCountry = LinkedHashMap<String, Locale>()
        allCountries.forEach { locale ->
            localesByCountry[locale.displayCountry] = locale
        }
        countriesMap = localesByCountry
        // Backs both the dropdown adapter and the index lookup in showRegistrationWithCountry.
        countryNames = countriesMap.keys.toList()

        setupActions()

        // show login by default
        loginTab.performClick()
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun startAppleSignIn() {
        authMethod = AuthMethod.APPLE

        // Tells the host a sign-in attempt has started
        ssoContract.onAuthStarted()

        // A fresh random nonce for each attempt; it is only placed in the URL and not kept.
        val nonce = UUID.randomUUID().toString()
        // With form_post Apple sends the result to the redirect address as a form post, not as
        // query parameters.
        val responseMode = "form_post"
        // Uri.encode turns the space into %20, so "code id_token" is sent as "code%20id_token".
        val responseTypes = Uri.encode("code id_token")
        val redirectUri = Uri.encode("https://accounts.example/apple-login")
        val requestedData = Uri.encode("email name")

        val appleLoginUrl =
            "https://appleid.apple.com/auth/authorize?client_id=${config.appleServiceId}&redirect_uri=$redirectUri&response_type=$responseTypes&state=apple_sign_in&scope=$requestedData&response_mode=$responseMode&nonce=$nonce"

        // The layout must contain the webView and progress views that the synthetic accessors here
        // and in the client read.
        val containerView = layoutInflater.inflate(R.layout.appple_authentication_dialog, null)
        val appleWebView = containerView.webView
        appleWebView.isHorizontalScrollBarEnabled = false
        appleWebView.isVerticalScrollBarEnabled = false
        appleWebView.settings.javaScriptEnabled = true

        val dialog = AlertDialog.Builder(requireContext()).setView(containerView).create()

        // The client gets a dismiss lambda instead of the dialog, so it can close the dialog on a
        // redirect or on an error.
        appleWebView.webViewClient = createAppleWebViewClient(containerView) { dialog.dismiss() }

        // Loading starts before the dialog is shown; the progress view stays visible until the
        // first onPageFinished.
        appleWebView.loadUrl(appleLoginUrl)
        dialog.show()
    }

    /**
     * Builds the client that sizes the WebView, hides the progress indicator and turns the Apple
     * redirect into a call to performAppleAuth.
     */
    private fun createAppleWebViewClient(layout: View, onDismiss: () -> Unit): WebViewClient {

        return object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                // Apple sign in form is scaled according to this heuristic
                val displayRectangle = Rect()
                val window = requireActivity().window
                window.decorView.getWindowVisibleDisplayFrame(displayRectangle)

                val params = view?.layoutParams
                // Runs on every page start; a visible frame 2000 px tall gives an 1800 px WebView.
                params?.height = (displayRectangle.height() * 0.9f).toInt() // Take 90% of the screen
                view?.layoutParams = params
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Each finished page hides the progress view, scrolls to the top and asks the
                // input method to show the keyboard for the WebView.
                layout.progress.visibility = View.GONE
                layout.webView.scrollTo(0, 0)
                (view?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(
                    view, 0
                )
            }

            /**
             * Newer overload; a non-null URL returns handleRedirect's answer, otherwise false lets
             * the WebView load the page itself.
             */
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return request?.url?.let {
                    return handleRedirect(it)
                } ?: false
            }

            /**
             * String overload used on platforms older than API 24, which do not call the
             * request-based overload.
             */
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val uri = Uri.parse(url) ?: return false
                return handleRedirect(uri)
            }

            /**
             * Any URL containing the redirect address is handled here and true stops the WebView
             * from loading it; all other URLs return false and load normally.
             */
            private fun handleRedirect(uri: Uri): Boolean {
                if (uri.toString().contains("https://accounts.example/apple-login")) {
                    val authCode = uri.getQueryParameter("code")

                    // A redirect without a code parameter closes the dialog and shows the Apple
                    // error instead of signing in.
                    if (authCode == null) {
                        return handleLoadError()
                    } else {
                        // Stored so that captcha, code and resend retries can send the same Apple
                        // code again.
                        authToken = authCode
                        onDismiss()
                        // Runs with defaults: no code, forceTrust true and no captcha.
                        performAppleAuth()
                        return true
                    }
                }

                return false
            }


            /**
            * Dismisses the dialog and shows an error when the redirect carries no authorization code.
            */
            private fun handleLoadError(): Boolean {
                // Closes the dialog first so the error lands on the page underneath.
                onDismiss()
                showErrorMessage(getString(R.string.apple_request_error))
                return false
            }
        }

    }

    /**
     * Parameters are renamed on the way to Authenticator: idToken is sent as otp, captchaToken as
     * authCode and captchaId as state, while authToken carries the Apple code. Unlike the Google
     * and Facebook methods, this one shows its own loader.
     */
    fun performAppleAuth(idToken: String? = null, forceTrust: Boolean = true, captchaToken: String? = null,
                             captchaId: String? = null) {
        showLoading(getString(R.string.connecting_with_apple))

        authMethod = AuthMethod.APPLE

        // Read again on every call, so a token stored or emptied by an earlier attempt takes
        // effect at once.
        val savedToken = trustedTokenStorage.getString("trusted_token", null)
        // savedToken?.isEmpty() == false is true only for a present, non-empty token; null and ""
        // both fall through. Otherwise the Apple flow follows the trust-device checkbox unless a
        // caller passes false for forceTrust.
        val requestTrusted = (savedToken?.isEmpty() == false || (forceTrust && checkboxTrustDevice.isChecked))

        authenticator.performAppleAuth(authToken, redirectUri = "https://accounts.example/apple-login",
                authCode = captchaToken, state = captchaId, otp = idToken, trusted = requestTrusted,
                token = savedToken) { authEvent ->
            when (authEvent) {
                is AuthEvent.SignedIn -> {
                    // A non-null message on success is saved as the new trusted-device token,
                    // replacing any earlier one.
                    authEvent.message?.let {
                        trustedTokenStorage.edit().putString("trusted_token", it).apply()
                    }
                    ssoContract.onSignedIn(authEvent.user)
                }
                is AuthEvent.ConnectError -> handleAuthError(authEvent)
            }
            // Runs after both outcomes; dismissLoading posts to the UI thread, so the callback may
            // arrive on any thread.
            dismissLoading()
        }
    }

    /**
     * A null googleToken falls back to authToken, so captcha, continue and resend retries reuse
     * the last Google token. The code comes from the otpCode field, and no loader is shown here;
     * startGoogleSignIn shows it.
     */
    fun performGoogleAuth(googleToken: String? = null, captchaToken: String? = null, captchaId: String? = null) {
        authMethod = AuthMethod.GOOGLE

        val savedToken = trustedTokenStorage.getString("trusted_token", null)
        // Unlike the Apple flow there is no forceTrust switch: a non-empty saved token or the
        // checked trust box asks for a trusted sign-in.
        val requestTrusted = (savedToken?.isEmpty() == false || checkboxTrustDevice.isChecked)

        authenticator.performGoogleAuth(googleToken ?: authToken, captchaToken, captchaId, otpCode, trusted = requestTrusted,
                token = savedToken) { authEvent ->
            when (authEvent) {
                is AuthEvent.SignedIn -> {
                    authEvent.message?.let {
                        trustedTokenStorage.edit().putString("trusted_token", it).apply()
                    }
                    ssoContract.onSignedIn(authEvent.user)
                }

                is AuthEvent.ConnectError -> handleAuthError(authEvent)
            }
            dismissLoading()
        }

    }

    /**
     * Same pattern as Google: a null facebookToken falls back to authToken, the captcha token goes
     * out as authCode, the captcha id as state, and the code comes from the otpCode field.
     */
    fun performFacebookAuth(facebookToken: String? = null, captchaToken: String? = null, captchaId: String? = null) {
        authMethod = AuthMethod.FACEBOOK

        val savedToken = trustedTokenStorage.getString("trusted_token", null)
        val requestTrusted = (savedToken?.isEmpty() == false || checkboxTrustDevice.isChecked)

        authenticator.performFacebookAuth(
            facebookToken = facebookToken ?: authToken,
            authCode = captchaToken,
            state = captchaId,
            otp = otpCode,
            trusted = requestTrusted,
            token = savedToken
        ) { authEvent ->
            when (authEvent) {
                is AuthEvent.SignedIn -> {
                    authEvent.message?.let {
                        trustedTokenStorage.edit().putString("trusted_token", it).apply()
                    }
                    ssoContract.onSignedIn(authEvent.user)
                }

                is AuthEvent.ConnectError -> handleAuthError(authEvent)
            }
            dismissLoading()
        }
    }

    /**
     * Sends the email and password fields as last set by validation or the text watchers; the code
     * comes from the otp argument, not from otpCode.
     */
    fun performEmailLogin(captchaToken: String? = null, captchaId: String? = null, otp: String? = null) {
        authMethod = AuthMethod.EMAIL

        val loadingText = getString(R.string.LoginToApplicationServer)
        showLoading(loadingText)

        val savedToken = trustedTokenStorage.getString("trusted_token", null)
        val requestTrusted = (savedToken?.isEmpty() == false || checkboxTrustDevice.isChecked)

        authenticator.performEmailLogin(
            email,
            password,
            captchaToken,
            captchaId,
            otp,
            trusted = requestTrusted,
            token = savedToken
        ) { authEvent ->
            when (authEvent) {
                is AuthEvent.SignedIn -> {
                    authEvent.message?.let {
                        trustedTokenStorage.edit().putString("trusted_token", it).apply()
                    }
                    ssoContract.onSignedIn(authEvent.user)
                }

                is AuthEvent.ConnectError -> handleAuthError(authEvent)
            }
            dismissLoading()
        }
    }

    /**
     * isSelected is true on invalid input; resetErrors clears it the same way, so selection marks
     * a field's error state.
     */
    private fun setFieldValid(field: View, errorIndicator: View, isValid: Boolean) {
        field.isSelected = !isValid
        errorIndicator.visibility = if (isValid) View.GONE else View.VISIBLE
    }

    /**
     * Every result goes to the Facebook callback manager first; only request code 6 is then
     * treated as a Google sign-in result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data)

        // 6 is the request code of the Google sign-in intent
        if (requestCode == 6) {
            // A result other than RESULT_OK, such as a cancelled picker, only hides the loader and
            // shows no error.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    val signedInAccount = GoogleSignIn.getSignedInAccountFromIntent(data)
                        .getResult(ApiException::class.java)
                    signedInAccount?.let {
                        handleGoogleSignInResult(it)
                    }
                } catch (e: ApiException) {
                    // showErrorMessage also hides the loader.
                    showErrorMessage(getString(R.string.backend_unknown_error))
                }

            } else {
                dismissLoading()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * && short-circuits, so when the credentials are invalid the profile fields are not validated
     * and show no errors.
     */
    internal fun isRegisterFormValid(): Boolean {
        return (validateRegisterCredentials() && validateRegisterProfile())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Opened here, before onViewCreated, so the storage exists before any sign-in can start.
        trustedTokenStorage = requireContext().getSharedPreferences("trusted_token", Context.MODE_PRIVATE)
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    private fun updateNextButton() {
        // Uses the trimmed watcher values; a password of only spaces trims to empty and keeps the
        // button disabled.
        nextAction.isEnabled = email.isNotEmpty() && password.isNotEmpty()
    }

    private fun updateRegisterButton() {
        // countryCode changes only on a dropdown pick or via showRegistrationWithCountry, so
        // typing a name alone does not enable the button.
        registerAction.isEnabled = firstName.isNotEmpty() &&
            lastName.isNotEmpty() &&
            countryCode.isNotEmpty()
    }

    private fun setupActions() {
        registerTab.setOnClickListener {
            showRegisterTab()
            // Dropping pendingError stops an earlier profile prefill from coming back on a later
            // visit to the profile page.
            pendingError = null
        }

        loginTab.setOnClickListener {
            showLoginTab()
            pendingError = null
        }

        // One handler serves both tabs' buttons. Every network-bound action goes through
        // runIfNetworkAvailable, which hides the keyboard and resets errors before the
        // connectivity check.
        val googleActionHandler = { _: View ->
            runIfNetworkAvailable { startGoogleSignIn() }
        }
        registerGoogleAction.setOnClickListener(googleActionHandler)
        loginGoogleLogin.setOnClickListener(googleActionHandler)

        val facebookActionHandler = { _: View ->
            runIfNetworkAvailable { startFacebookSignIn() }
        }
        registerFacebookAction.setOnClickListener(facebookActionHandler)
        loginFacebookAction.setOnClickListener(facebookActionHandler)

        val appleActionHandler = { _: View ->
            runIfNetworkAvailable { startAppleSignIn() }
        }
        registerAppleAction.setOnClickListener(appleActionHandler)
        loginAppleAction.setOnClickListener(appleActionHandler)

        loginAction.setOnClickListener {
            runIfNetworkAvailable {
                if (validateLoginFields()) {
                    performEmailLogin()
                }
            }
        }

        nextAction.setOnClickListener {
            runIfNetworkAvailable {
                if (validateRegisterCredentials()) {
                    // Moves to the profile page with the device locale's country preselected, for
                    // example "DE" for de_DE.
                    showRegistrationWithCountry(Locale.getDefault().country)
                }
            }
        }

        registerAction.setOnClickListener {
            runIfNetworkAvailable {
                if (isRegisterFormValid()) {
                    showLoading(getString(R.string.loading_creating_account))
                    // Success here only notifies the host; unlike the sign-in methods, no trusted
                    // token is stored.
                    authenticator.performEmailRegister(firstName, lastName, countryCode, email, password) { authEvent ->
                        when (authEvent) {
                            is AuthEvent.SignedIn -> ssoContract.onSignedIn(authEvent.user)
                            is AuthEvent.ConnectError -> handleAuthError(authEvent)
                        }
                        dismissLoading()
                    }
                }
            }
        }

        // Every method forwards otpCode when it is re-invoked.
        continueAction.setOnClickListener {
            hideKeyboard()
            val code = editOtpCode.text.toString()
            // Stored before the empty check. The empty-code text is written each time, but
            // setFieldValid shows it only when the code is empty.
            otpCode = code
            val isOtpCodeValid = code.isNotEmpty()
            otpError.text = getString(R.string.txt_otp_error_empty_code)
            setFieldValid(editOtpCode, otpError, isOtpCodeValid)
            if (isOtpCodeValid) {
                runIfNetworkAvailable {
                    when (authMethod) {
                        // Email and Apple receive the code as an argument, while Google and
                        // Facebook read the otpCode field set just above.
                        AuthMethod.EMAIL -> performEmailLogin(otp = otpCode)
                        AuthMethod.GOOGLE -> performGoogleAuth()
                        AuthMethod.FACEBOOK -> performFacebookAuth()
                        AuthMethod.APPLE -> performAppleAuth(idToken = otpCode)
                    }
                }
            }
        }

        forgotPasswordAction.setOnClickListener {
            runIfNetworkAvailable {
                openWebsite()
            }
        }

        loginPasswordField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The keyboard's Done action runs the same click handler as the button; returning
                // true consumes the event.
                loginAction.performClick()
                true
            } else {
                false
            }
        }

        registerPasswordField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                nextAction.performClick()
                true
            } else {
                false
            }
        }

        editOtpCode.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                continueAction.performClick()
                true
            } else {
                false
            }
        }

        // Adds the underline flag while keeping the view's existing paint flags.
        resendCode.paintFlags = resendCode.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        resendCode.setOnClickListener {
            runIfNetworkAvailable {
                // The sign-in that asked for the code is repeated without one, so a new code is sent.
                otpCode = null
                when (authMethod) {
                    AuthMethod.EMAIL -> performEmailLogin()
                    AuthMethod.GOOGLE -> performGoogleAuth()
                    AuthMethod.FACEBOOK -> performFacebookAuth()
                    AuthMethod.APPLE -> performAppleAuth()
                }
            }
        }
        forgotPasswordAction.setOnClickListener {
            openWebsite()
        }

        /*
         * Track user inputs and enable/disable main actions based on the input
         */
        registerEmailField.addTextChangedListener(object : TextWatcher {
            // Only the register fields are watched; the login fields are read when
            // validateLoginFields runs.
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    email = it.toString().trim()
                    updateNextButton()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        registerPasswordField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    password = it.toString().trim()
                    updateNextButton()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        registerFirstNameField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    firstName = it.toString().trim()
                    updateRegisterButton()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        registerLastNameField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    lastName = it.toString().trim()
                    updateRegisterButton()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        registerCountryField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    // The country watcher does not change countryCode; it only refreshes the
                    // register button.
                    updateRegisterButton()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        setupCountryAdapter()
    }

    private fun setupCountryAdapter() {
        requireContext().also {

            // ArrayAdapter's filter narrows the suggestions to names matching the typed prefix.
            val adapter = ArrayAdapter(
                it,
                android.R.layout.simple_spinner_item,
                countryNames
            )

            registerCountryField?.setAdapter(adapter)
        }

        registerCountryField.setOnItemClickListener { parent, _, position, _ ->
            // position is in the filtered suggestions, not in countryNames
            val name = parent.getItemAtPosition(position) as String
            // The picked name maps to its locale's country code, e.g. "France" gives "FR"; an
            // unknown name leaves countryCode as it was.
            countriesMap[name]?.let {
                countryCode = it.country
            }
        }
    }

    private fun showLoginTab() {
        resetErrors()

        tabsLayout.visibility = View.VISIBLE

        registerTab.isSelected = false
        loginTab.isSelected = true

        // Child 2 is the login page.
        viewFlipper.displayedChild = 2

        authType = AuthType.LOGIN
    }

    private fun showRegisterTab() {
        resetErrors()

        tabsLayout.visibility = View.VISIBLE

        registerTab.isSelected = true
        loginTab.isSelected = false

        // Child 0 is the registration credentials page.
        viewFlipper.displayedChild = 0

        authType = AuthType.REGISTER
    }

    /**
     * Shows the profile page (child 1) and highlights the tab that matches authType. code
     * preselects the country; a pending profile error also fills in the names.
     */
    internal fun showRegistrationWithCountry(code: String) {
        viewFlipper.displayedChild = 1
        resetErrors()

        tabsLayout.visibility = View.VISIBLE

        if (authType == AuthType.REGISTER) {
            registerTab.isSelected = true
            loginTab.isSelected = false

            registerAction.text = getString(R.string.sign_up)
        } else {
            registerTab.isSelected = false
            loginTab.isSelected = true
            registerAction.text = getString(R.string.sign_up)
        }

        // A blank code stops here, so neither the country nor the names from pendingError are
        // filled in.
        if (code.isBlank()) return

        // With an English default, Locale("", "FR").displayCountry is "France", matching a key
        // built the same way in onViewCreated.
        val locale = Locale("", code) // Convert ISO code to locale to display country name
        val country = locale.displayCountry.trim()
        val index = countryNames.indexOf(country)

        if (index != -1) {
            // Passing false for filter sets the text without opening the suggestion list.
            registerCountryField.setText(countryNames[index], false)
            countryCode = code
        }

        // Both the fields and the views are set, so the register button and
        // validateRegisterProfile see the names at once.
        pendingError?.let {
            firstName = it.firstName
            lastName = it.lastName
            registerFirstNameField.setText(it.firstName)
            registerLastNameField.setText(it.lastName)
        }
    }

    @SuppressLint("StringFormatInvalid")
    private fun applyTermsLinks() {
        activity?.also { activity ->
            makeLinksOpenInApp(
                activity,
                registerTermsAndConditions,
                Html.fromHtml(getString(R.string.legal_intro_2_0_register, Locale.getDefault().language)) as Spannable
            )
            makeLinksOpenInApp(
                activity,
                registerCountryTermsAndConditions,
                Html.fromHtml(getString(R.string.legal_intro_2_0_register, Locale.getDefault().language)) as Spannable
            )
            makeLinksOpenInApp(
                activity,
                loginTermsAndConditions,
                Html.fromHtml(getString(R.string.legal_intro_2_0_register, Locale.getDefault().language)) as Spannable
            )
        }
    }

    /**
     * Hides the keyboard only when a view has focus and the input method is accepting text.
     */
    private fun hideKeyboard() {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        val view = requireActivity().currentFocus
        view?.let {
            if (imm.isAcceptingText) {
                imm.hideSoftInputFromWindow(it.windowToken, 0)
            }
        }
    }

    /**
     * Hides every error label and clears each field's selected state, including the country error
     * and the code page.
     */
    private fun resetErrors() {
        loginError.visibility = View.GONE
        loginEmailError.visibility = View.GONE
        loginPasswordError.visibility = View.GONE

        loginEmailField.isSelected = false
        loginPasswordField.isSelected = false

        registerError.visibility = View.GONE
        registerFirstNameError.visibility = View.GONE
        registerLastNameError.visibility = View.GONE
        registerEmailError.visibility = View.GONE
        registerPasswordError.visibility = View.GONE

        registerFirstNameField.isSelected = false
        registerLastNameField.isSelected = false
        registerEmailField.isSelected = false
        registerPasswordField.isSelected = false
        registerCountryTil.error = null

        editOtpCode.isSelected = false
        otpError.visibility = View.GONE
    }

    /**
     * Builds the account page address from the backend web URL and a string path, then shows a
     * toast if no app can open it.
     */
    internal fun openWebsite() {
        val url = UrlUtil.buildUrl(requireContext(), BackendEnvironment.webUrl, getString(R.string.account_website_path))
        val browserIntent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
        }

        if (ActivityNavigator.tryStartActivity(requireContext(), browserIntent).not()) {
            Toast.makeText(requireContext(), R.string.ab_error_no_app_to_open_link, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Both fields are checked even when the first fails, so both errors can show. A password needs
     * at least 5 characters: "abcd" fails, "abcde" passes; neither value is trimmed.
     */
    internal fun validateLoginFields(): Boolean {
        //  Validate email
        email = loginEmailField.text.toString()
        val isValidEmail = email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
        setFieldValid(loginEmailField, loginEmailError, isValidEmail)

        //  Validate password
        password = loginPasswordField.text.toString()
        val isValidPassword = password.isNotEmpty() && password.length >= 5
        setFieldValid(loginPasswordField, loginPasswordError, isValidPassword)

        return isValidEmail && isValidPassword
    }

    /**
     * Same rules as the login form, applied to the register fields.
     */
    internal fun validateRegisterCredentials(): Boolean {
        //  Validate email
        email = registerEmailField.text.toString()
        val isValidEmail = email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
        setFieldValid(registerEmailField, registerEmailError, isValidEmail)

        //  Validate password
        password = registerPasswordField.text.toString()
        val isValidPassword = password.isNotEmpty() && password.length >= 5
        setFieldValid(registerPasswordField, registerPasswordError, isValidPassword)

        return isValidEmail && isValidPassword
    }

    /**
     * Names are trimmed before the empty check; the country counts as valid only when countryCode
     * is set, and its error is set here but cleared only by resetErrors.
     */
    internal fun validateRegisterProfile(): Boolean {
        //  Validate names
        firstName = registerFirstNameField.text.toString().trim()
        val isValidFirstName = firstName.isNotEmpty()
        setFieldValid(registerFirstNameField, registerFirstNameError, isValidFirstName)

        lastName = registerLastNameField.text.toString().trim()
        val isValidLastName = lastName.isNotEmpty()
        setFieldValid(registerLastNameField, registerLastNameError, isValidLastName)

        //  Validate country
        val isValidCountry = countryCode.isNotEmpty()
        if (isValidCountry.not()) {
            registerCountryTil.error = getString(R.string.profile_info_country_not_selected)
        }

        return isValidFirstName && isValidLastName && isValidCountry
    }

    fun showLoading(message: String) {
        // Touches views directly, so it must run on the UI thread, unlike dismissLoading.
        loadingText.text = message
        loading.visibility = View.VISIBLE
    }

    internal fun dismissLoading() {
        // Posting through runOnUiThread lets Authenticator callbacks call it from another thread;
        // with no activity attached nothing happens.
        activity?.runOnUiThread {
            loading?.visibility = View.GONE
        }
    }

    /**
     * The message goes to all three error labels, so it is seen on whichever page is showing.
     */
    internal fun showErrorMessage(message: String) {
        dismissLoading()

        loginError.visibility = View.VISIBLE
        loginError.text = message

        registerError.visibility = View.VISIBLE
        registerError.text = message

        otpError.visibility = View.VISIBLE
        otpError.text = message
    }

    /**
     * The host hears about every error except status "10001", then the UI branch runs on the UI
     * thread. The first matching branch wins, so order matters: a "retries_exceeded" code while
     * the code page (child 3) is shown skips the dialog branch and reaches the later one, which
     * clears the code field.
     */
    internal fun handleAuthError(authEvent: AuthEvent.ConnectError) {
        if (authEvent.connectError.status != "10001") {
            ssoContract.onConnectError(authEvent)
        }
        activity?.runOnUiThread {
            when {
                authEvent.connectError.code == "required_captcha" -> {
                    // Fetches a captcha token and repeats the current authMethod with it.
                    validateWithCaptcha()
                }

                authEvent.connectError.code == "disabled_account" -> {
                    showErrorMessage(getString(R.string.web_error_disabled_account))
                }

                authEvent.connectError.code == "invalid_credentials" -> {
                    showErrorMessage(getString(R.string.web_error_login_invalid_password))
                }

                // The OTP page opens only when the "x-brarilia-otp" header is "required" and an
                // "x-brarilia-phone" header is present. The phone value is inserted into the
                // description text.
                authEvent.connectError.extraHeaders["x-brarilia-otp"] == "required" &&
                    authEvent.connectError.extraHeaders.containsKey("x-brarilia-phone") -> {
                    authEvent.connectError.extraHeaders["x-brarilia-phone"]?.let {
                        // OTP needed - clear the trusted device token
                        trustedTokenStorage.edit().putString("trusted_token", "").apply()
                        textOtpDescription.text = getString(R.string.sso_notices_otp_description_format, it)
                        tabsLayout.visibility = View.GONE
                        // Child 3 is the code page; tabs are hidden until handleBackPressed
                        // returns to login.
                        viewFlipper.displayedChild = 3
                    }
                }

                authEvent.connectError.code == "retries_exceeded" && viewFlipper.displayedChild != 3 -> {
                    // The title follows authType, so a registration attempt gets the sign-up
                    // failure title.
                    val title = getString(
                        if (authType == AuthType.LOGIN) {
                            R.string.sso_messages_sign_in_failed
                        } else {
                            R.string.sso_messages_sign_up_failed
                        }
                    )
                    val description = getString(R.string.login_to_many_tries)
                    showErrorDialog(title, description)
                }

                authEvent.connectError.code == "invalid_credentials" -> {
                    showErrorMessage(getString(R.string.web_error_login_invalid_password))
                }

                authEvent.connectError.code == "invalid_otp" -> {
                    // Clearing the field makes the user type a new code before continue passes
                    // validation.
                    editOtpCode.setText("")
                    showErrorMessage(getString(R.string.txt_otp_error_wrong_code))
                }

                authEvent.connectError.code == "expired_otp" -> {
                    editOtpCode.setText("")
                    showErrorMessage(getString(R.string.txt_otp_error_expired_code))
                }

                authEvent.connectError.code == "retries_exceeded" -> {
                    editOtpCode.setText("")
                    showErrorMessage(getString(R.string.txt_otp_error_retries_exceeded))
                }

                authEvent.connectError.code == "21111" -> {
                    showErrorMessage(getString(R.string.web_error_existing_account))
                }

                authEvent.connectError.code == "911" -> {
                    showErrorMessage(getString(R.string.backend_password_complexity_too_low))
                }

                authEvent.connectError.status == "403" -> {
                    // Uses the application context to launch the required-update screen.
                    context?.also { UpdateActivity.launchForRequiredUpdate(it.applicationContext) }
                }

                authEvent.connectError.status == "451" -> {
                    context?.also { AppDisabledActivity.start(it, EmbargoStatus.UNAVAILABLE_FOR_LEGAL_REASON) }
                }

                authEvent.connectError.status == "10001" -> {
                    // detail is parsed as ProfileMissingFields; storing it lets
                    // showRegistrationWithCountry prefill the names on the profile page.
                    val profileMissingFields = Gson()
                        .fromJson(authEvent.connectError.detail, ProfileMissingFields::class.java)
                    pendingError = profileMissingFields

                    showRegistrationWithCountry(profileMissingFields.country)
                }
                else -> showErrorMessage(getString(R.string.backend_unknown_error))
            }
        }
    }

    private fun showErrorDialog(title: String, description: String) {
        // Shown by adding it to the activity's fragment manager in a transaction without a tag.
        val dialog = MessageDialog.Builder(requireActivity())
            .setTitle(title)
            .setDescription(description)
            .build()

        requireActivity().supportFragmentManager.beginTransaction()
            .apply {
                add(dialog, null)
                commit()
            }
    }

    enum class AuthType {
        LOGIN,
        REGISTER
    }

    /**
     * Each method also carries a lowercase string name.
     */
    enum class AuthMethod(val method: String) {
        EMAIL("email"),
        GOOGLE("google"),
        FACEBOOK("facebook"),
        APPLE("apple")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Hides the keyboard and resets errors even when offline, then either runs the action or shows
     * the no-network message on all three pages.
     */
    private fun runIfNetworkAvailable(action: () -> Unit) {
        // Ensure keyboard is retracted.
        hideKeyboard()

        // Reset all entered errors when trying to connect.
        resetErrors()

        // Checked against the application instance rather than this fragment's context.
        if (!ConnectivityUtil.isConnected(PManagerApplication.instance)) {
            val message = getString(R.string.refresh_no_network)
            // The error is shown on every page.
            loginError.text = message
            loginError.visibility = View.VISIBLE

            registerError.text = message
            registerError.visibility = View.VISIBLE

            otpError.text = message
            otpError.visibility = View.VISIBLE
        } else {
            action()
        }
    }

    /**
     * Registers a new callback on the shared LoginManager for each attempt; the result returns
     * through onActivityResult and facebookCallbackManager.
     */
    internal fun startFacebookSignIn() {
        otpCode = null
        showLoading(getString(R.string.connecting_with_facebook))
        val loginManager = LoginManager.getInstance()
        loginManager.registerCallback(facebookCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onCancel() {
                showErrorMessage(getString(R.string.fbc_request_error))
            }

            override fun onSuccess(loginResult: LoginResult) {
                if (loginResult != null) {
                    val accessToken = loginResult.accessToken
                    // If the user declines email, the permissions no longer contain both entries
                    // and the attempt ends with the Facebook error.
                    if (accessToken.permissions.containsAll(defaultPermissions)) {
                        // Log in successful
                        authToken = accessToken.token
                        performFacebookAuth()
                    } else {
                        showErrorMessage(getString(R.string.fbc_request_error))
                    }
                } else {
                    showErrorMessage(getString(R.string.fbc_request_error))
                }
            }

            override fun onError(exception: FacebookException) {
                showErrorMessage(getString(R.string.fbc_request_error))
            }
        })
        // Starts login from this fragment so the result comes back to its onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, defaultPermissions)
    }

    /**
     * Reuses the last signed-in Google account when there is one, skipping the picker; otherwise
     * it starts the sign-in intent with request code 6. A null client id only hides the loader.
     */
    internal fun startGoogleSignIn() {
        otpCode = null
        showLoading(getString(R.string.connecting_with_google))
        val serverClientId = config.googleClientId
        serverClientId?.let { clientId ->
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestServerAuthCode(clientId)
                .requestEmail()
                .build()

            val client = GoogleSignIn.getClient(requireActivity(), gso)
            val account = GoogleSignIn.getLastSignedInAccount(requireContext())
            if (account != null) {
                handleGoogleSignInResult(account)
            } else {
                val signInIntent = client.signInIntent
                startActivityForResult(signInIntent, 6)
            }
        } ?: dismissLoading()
    }

    /**
     * Fetches an OAuth token in the background, then updates state on the UI thread. If the fetch
     * returns null, authToken keeps its earlier value and performGoogleAuth, getting null, falls
     * back to it.
     */
    private fun handleGoogleSignInResult(account: GoogleSignInAccount) {
        doAsync {
            val googleToken = GoogleTokenFetcher.fetchToken(
                requireContext().applicationContext,
                account.account,
                "oauth2:profile email"
            )
            uiThread {
                googleToken?.let { authToken = it }
                performGoogleAuth(googleToken = googleToken)
            }
        }
    }

    private fun validateWithCaptcha() {
        // Runs in lifecycleScope, so it is cancelled with the fragment's lifecycle. A missing
        // recaptcha client ends it without a retry.
        lifecycleScope.launch {
            val client = PManagerApplication.instance.recaptchaClient ?: return@launch
            val result = client.execute(RecaptchaAction.LOGIN)
            result.getOrNull()?.let { token ->
                if (token.isNotEmpty()) when (authMethod) {
                    AuthMethod.EMAIL -> performEmailLogin(token, config.captchaID)
                    AuthMethod.GOOGLE -> performGoogleAuth(captchaToken = token, captchaId = config.captchaID)
                    AuthMethod.FACEBOOK -> performFacebookAuth(captchaToken = token, captchaId = config.captchaID)
                    AuthMethod.APPLE -> performAppleAuth(captchaToken = token, captchaId = config.captchaID)
                }
            }
            // A failed captcha call hides the loader and does not retry.
            result.exceptionOrNull()?.let {
                dismissLoading()
            }
        }
    }

    /**
     * On the code page, back returns to the login page and is consumed; elsewhere false lets the
     * host handle it. It returns to login even when the code was asked during registration.
     */
    fun handleBackPressed(): Boolean {
        return if (viewFlipper.displayedChild == 3) {
            tabsLayout.visibility = View.VISIBLE
            viewFlipper.displayedChild = 2
            true
        } else {
            false
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The host activity must implement AuthListener; otherwise this throws. config is read from
        // it before any view setup that uses it.
        val isAuthListener = activity is AuthListener
        if (isAuthListener) {
            ssoContract = activity as AuthListener
            // onActivityCreated runs after onViewCreated, so productIcon and contextDesc already
            // exist when config is applied.
            config = ssoContract.getUiState()

            // Configure product icon
            config.appIcon?.let {
                productIcon.setImageDrawable(it)
            }

            // Add description text if available
            config.description?.let {
                contextDesc.text = it
                contextDesc.visibility = View.VISIBLE
            }

            // Only the register-page Google button is hidden; without a client id
            // startGoogleSignIn just hides the loader.
            if (config.googleClientId == null) {
                registerGoogleAction.visibility = View.GONE
            }
        } else {
            throw IllegalStateException(
                "the activity " + activity?.localClassName +
                    " does not implement required interface('AuthListener')"
            )
        }
    }
}
