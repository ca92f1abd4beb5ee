/*
 * A reusable sign-in and registration screen that drives email, Facebook and Google authentication
 * against an OAuth backend, with an extra one-time-code screen when the backend asks for it.
 * Button clicks validate the form and call performAuthentication. That method records the method
 * and the login-or-register mode, then either initializes the OAuth client first (onInitSuccess
 * re-enters it) or dispatches the request. Social sign-in goes through child activities whose
 * tokens return in onActivityResult. Backend outcomes arrive as EventBus events, handled only
 * between onResume and onPause, and are turned into inline errors, dialogs, the OTP screen or an
 * OAuthCompleted event.
 */
package com.brarilia.common.sso.nativeauth

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.VolleyError
import com.brarilia.common.R
import com.brarilia.common.authentication.FacebookConnectActivity
import com.brarilia.common.authentication.GoogleConnectActivity
import com.brarilia.common.backend.BackendEnvironment
import com.brarilia.oauth2.model.ResponseErrorCode
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.oauth2.model.listener.TrustedTokenListener
import com.google.android.material.textfield.TextInputEditText

import de.greenrobot.event.EventBus

import app.dialog.MessageDialog
import app.identity.OAuthHelper

import oauth.OAuthCaptchaError
import app.oauth.OAuthCompleted
import oauth.OAuthCreateUserError
import app.oauth.OAuthFlowInitialized
import app.oauth.OAuthManager
import app.oauth.OAuthResult

import java.util.Locale

import prefs.ActivityNavigator
import prefs.AppVersionUtil
import prefs.ConnectivityUtil
import prefs.PersistenceUtil
import prefs.UrlHelper

import session.ServerOp

/**
 * Subclasses supply the client credentials, scope, captcha key, data holder, icon and layout. The
 * implemented listeners route client-init callbacks, the OTP screen and trusted-token storage back
 * into this class.
 */
abstract class SsoNativeActivity :
    AppCompatActivity(),
    OauthInitListener,
    SsoOtpActivity.Listener,
    TrustedTokenListener {

    /**
     * The same holder is returned to the init listener, given to OAuthManager in onCreate and
     * passed to initOauthClient. Its anonymousAccessToken decides whether performAuthentication
     * must initialize the client before it dispatches.
     */
    abstract fun getDataHolder(): OAuthDataHolder
    abstract fun getClientId(): String
    abstract fun getClientSecret(): String
    abstract fun getGoogleClientId(): String
    abstract fun getScope(): String
    abstract fun getCaptchaSiteKey(): String
    /**
     * A subclass layout without R.id.authLayout makes onCreate skip all tab, terms and click
     * wiring.
     */
    open fun getLayoutId(): Int {
        return R.layout.activity_sso_native
    }
    /**
     * Returning null leaves the productIcon view as the layout defines it.
     */
    abstract fun getProductIcon(): Drawable?

    abstract fun isSignUpOnly(): Boolean

    /**
     * Passed as the last argument to SsoOtpActivity.start when a 401 OTP error arrives.
     */
    open fun shouldUseOtp(): Boolean {
        return false
    }

    /**
     * A single modal spinner, built in onCreate with cancel and outside-touch dismissal off. It is
     * shown by showProgress and dismissed only through hideProgress.
     */
    lateinit var progressBar: ProgressDialog
    private lateinit var oauthController: OAuthManager
    /**
     * Holds the chosen method so that onInitSuccess can resume it, and is saved across recreation.
     * On a fresh start, onCreate replaces this default with null because inState is null.
     */
    private var authType: String? = AuthenticationTypes.EMAIL.value

    /**
     * Filled by the validators. email is also overwritten by social sign-in results, and it is the
     * key under which the trusted token is stored.
     */
    var fullName: String = ""
    var email: String = ""
    var password: String = ""
    /**
     * Kept only so they can be handed to the OTP screen; they are reset to empty right after.
     */
    private var facebookToken: String = ""
    private var googleToken: String = ""

    override fun getOAuthDataHolder(): OAuthDataHolder {
        return getDataHolder()
    }

    override fun onCreate(inState: Bundle?) {
        super.onCreate(inState)

        setContentView(getLayoutId())

        authType = inState?.getString(BUNDLE_AUTH_TYPE)

        val contentView = window.decorView.findViewById<View>(android.R.id.content)
        // the auth views are only set up when the layout contains them
        if (contentView.findViewById<View>(R.id.authLayout) != null) {
            val productIcon = getProductIcon()
            productIcon?.let {
                findViewById<ImageView>(R.id.productIcon).setImageDrawable(it)
            }

            // The notice string is formatted with the device language code (for example "en") and
            // parsed as HTML. LinkMovementMethod then makes the embedded links tappable.
            findViewById<TextView>(R.id.registerTermsAndConditions).text =
                Html.fromHtml(getString(R.string.gdpr_new_notice, Locale.getDefault().language))
            findViewById<TextView>(R.id.registerTermsAndConditions).movementMethod =
                LinkMovementMethod.getInstance()
            findViewById<TextView>(R.id.loginTermsAndConditions).text =
                Html.fromHtml(getString(R.string.gdpr_new_notice, Locale.getDefault().language))
            findViewById<TextView>(R.id.loginTermsAndConditions).movementMethod =
                LinkMovementMethod.getInstance()

            // Copies the email field's typeface so that the password field renders in the same
            // font as the field above it.
            findViewById<TextInputEditText>(R.id.registerPasswordField).typeface =
                findViewById<EditText>(R.id.registerEmailField).typeface
            findViewById<TextInputEditText>(R.id.loginPasswordField).typeface =
                findViewById<EditText>(R.id.loginEmailField).typeface

            bindClickListeners()
            // Runs showLoginTab, so the screen always opens on the login page with every error
            // cleared.
            findViewById<TextView>(R.id.loginTab).performClick()
        }

        SsoOtpActivity.register(this)
        oauthController = OAuthManager(getDataHolder())
        progressBar = ProgressDialog(this)
        progressBar.setIndeterminate(true)
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressBar.setCancelable(false)
        progressBar.setCanceledOnTouchOutside(false)
    }

    override fun onResume() {
        super.onResume()
        // waitingForBackend is set once a social token has been sent. Keeping the spinner up in
        // that case stops a return from the social activity from hiding progress while the backend
        // call is still pending.
        if (!waitingForBackend) {
            hideProgress()
        }
        // Registration lasts only while resumed, so OAuth events posted while the screen is paused
        // do not reach the onEventMainThread handlers.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before the super call so that it is in the bundle that onCreate reads back after
        // recreation.
        outState.putString(BUNDLE_AUTH_TYPE, authType)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 7, 6 and 8 match the request codes that performAuthentication and
        // onEventMainThread(OAuthResult) pass to the Facebook, Google and OTP activities.
        if (requestCode == 7) {
            // Facebook sign-in result
            if (data != null) {
                // fbOrGoogleInProgress is reset to false only right before a social or OTP
                // activity is launched. A second result arriving while it is still true is
                // therefore ignored.
                if (resultCode == RESULT_OK && !fbOrGoogleInProgress) {
                    fbOrGoogleInProgress = true
                    showProgress(
                        getString(
                            if (ServerOp.get(this) == "login") {
                                R.string.LoginToApplicationServer
                            } else {
                                R.string.RegisteringToApplicationServer
                            }
                        )
                    )
                    waitingForBackend = true
                    // A missing extra yields the text "null" here rather than a null value,
                    // because toString is called on a nullable String.
                    facebookToken = data.getStringExtra("fb_token_extra").toString()
                    email = data.getStringExtra("fb__extra").toString()
                    oauthController.loginWithGrantToken(
                        facebookToken,
                        "fb_auth",
                        AppVersionUtil.isTrustedDevice(this),
                        this
                    )
                }
            }
        } else if (requestCode == 6) {
            // Google sign-in result
            if (data != null) {
                if (resultCode == RESULT_OK && !fbOrGoogleInProgress) {
                    fbOrGoogleInProgress = true
                    showProgress(
                        getString(
                            if (ServerOp.get(this) == "login") {
                                R.string.LoginToApplicationServer
                            } else {
                                R.string.RegisteringToApplicationServer
                            }
                        )
                    )
                    waitingForBackend = true
                    googleToken = data.getStringExtra("extra_google_token").toString()
                    email = data.getStringExtra("extra_google_email").toString()
                    oauthController.loginWithGrantToken(
                        googleToken,
                        "gg_auth",
                        AppVersionUtil.isTrustedDevice(this),
                        this
                    )
                }
            }
        } else if (requestCode == 8) {
            // OTP screen result
            if (resultCode == RESULT_OK && !fbOrGoogleInProgress) {
                fbOrGoogleInProgress = true
                // When data is null, code is null and falls to the else branch's generic dialog.
                // When the extra is absent, the default 43 takes the no-op branch.
                val code = data?.getIntExtra("extra_code", 43)
                when (code) {
                    43 -> {
                        // no error reported
                    }
                    // Codes 45 and 49 become inline messages; 46, 50 and any unlisted code show
                    // the generic backend dialog.
                    44 -> {
                        // handle error in the activity result
                        val responseCode = data!!.getIntExtra("extra_status_code", -1)
                        val title = data.getStringExtra("extra_title")
                        // Within 400, invalid_credentials gets an inline message and
                        // required_captcha restarts captcha sign-in. Any other title shows
                        // nothing.
                        if (responseCode == "400".toInt()) {
                            if (title.equals(
                                    "invalid_credentials",
                                    ignoreCase = true
                                )
                            ) {
                                showError(getString(R.string.web_error_login_invalid_password))
                            } else if (title.equals(
                                    "required_captcha",
                                    ignoreCase = true
                                )
                            ) {
                                // Starts the captcha-backed sign-in with the subclass's site key
                                // instead of showing an error.
                                oauthController.signInWithToken(applicationContext, getCaptchaSiteKey())
                            }
                        } else {
                            showBackendError(ResponseErrorCode.getUnknownBackendError().first)
                        }
                    }
                    45 -> {
                        showError(getString(R.string.web_error_existing_account))
                    }
                    46 -> {
                        showBackendError(ResponseErrorCode.getUnknownBackendError().first)
                    }
                    49 -> {
                        showError(getString(R.string.web_error_login_invalid_password))
                    }
                    50 -> {
                        showBackendError(ResponseErrorCode.getUnknownBackendError().first)
                    }
                    else -> {
                        showBackendError(ResponseErrorCode.getUnknownBackendError().first)
                    }
                }
            }
        }
    }

    /**
     * Shared guard between the social and OTP result branches of onActivityResult and the launches
     * in performAuthentication.
     */
    private var fbOrGoogleInProgress = false
    /**
     * Only true between sending a social grant token and the next hideProgress that actually runs.
     */
    private var waitingForBackend = false

    /**
     * The login page is child 1 of the two-child viewFlipper. showNext from child 0 reaches it,
     * and the check avoids wrapping back to 0.
     */
    fun showLoginTab() {
        resetErrors()
        findViewById<TextView>(R.id.registerTab).isSelected = false
        findViewById<TextView>(R.id.loginTab).isSelected = true
        if (findViewById<ViewSwitcher>(R.id.viewFlipper).displayedChild != 1) {
            findViewById<ViewSwitcher>(R.id.viewFlipper).showNext()
        }
    }

    /**
     * The register page is child 0, reached with showPrevious only when child 1 is showing.
     */
    fun showRegisterTab() {
        resetErrors()
        findViewById<TextView>(R.id.registerTab).isSelected = true
        findViewById<TextView>(R.id.loginTab).isSelected = false
        if (findViewById<ViewSwitcher>(R.id.viewFlipper).displayedChild != 0) {
            findViewById<ViewSwitcher>(R.id.viewFlipper).showPrevious()
        }
    }

    /**
     * Each social button passes whether it sits on the login page (true) or the register page
     * (false). Email buttons validate first, which also copies the typed values into email,
     * password and fullName.
     */
    fun bindClickListeners() {
        findViewById<TextView>(R.id.registerTab).setOnClickListener { showRegisterTab() }
        findViewById<TextView>(R.id.loginTab).setOnClickListener { showLoginTab() }
        findViewById<FrameLayout>(R.id.registerGoogleAction).setOnClickListener {
            performAuthentication(
                AuthenticationTypes.GOOGLE.value, false
            )
        }
        findViewById<FrameLayout>(R.id.registerFacebookAction).setOnClickListener {
            performAuthentication(
                AuthenticationTypes.FACEBOOK.value, false
            )
        }
        findViewById<FrameLayout>(R.id.loginGoogleLogin).setOnClickListener {
            performAuthentication(
                AuthenticationTypes.GOOGLE.value, true
            )
        }
        findViewById<FrameLayout>(R.id.loginFacebookAction).setOnClickListener {
            performAuthentication(
                AuthenticationTypes.FACEBOOK.value, true
            )
        }
        findViewById<TextView>(R.id.loginAction).setOnClickListener {
            if (validateLoginForm()) {
                performAuthentication(AuthenticationTypes.EMAIL.value, true)
            }
        }
        findViewById<TextView>(R.id.registerAction).setOnClickListener {
            if (validateRegisterForm()) {
                performAuthentication(AuthenticationTypes.EMAIL.value, false)
            }
        }
        findViewById<TextView>(R.id.forgotPasswordAction).setOnClickListener { openRecoverPasswordPage() }
    }

    /**
     * When the activity is finishing or destroyed, nothing is dismissed and waitingForBackend
     * stays as it was.
     */
    fun hideProgress() {
        if (!isActivityGone) {
            waitingForBackend = false
            progressBar.dismiss()
        }
    }

    /**
     * Set by showError and by each validator to reflect whether an error is currently displayed.
     */
    private var hasValidationError = false

    /**
     * Writes the same message to both the login and register labels, so it is visible whichever
     * page is active.
     */
    private fun showError(message: String) {
        findViewById<TextView>(R.id.loginError).visibility = View.VISIBLE
        findViewById<TextView>(R.id.loginError).text = message
        findViewById<TextView>(R.id.registerError).visibility = View.VISIBLE
        findViewById<TextView>(R.id.registerError).text = message
        hasValidationError = true
    }

    fun showBackendError(code: Int) {
        val authErrorContainer = this.getAuthErrorPair(code)
        showErrorDialog(authErrorContainer.first, authErrorContainer.second)
    }

    /**
     * The code argument does not affect the result. The title depends on the stored mode, and the
     * message is generic unless errorTitle is retries_exceeded. For example, mode "register" with
     * "retries_exceeded" gives the registration-failure title and the too-many-tries message.
     */
    fun getAuthErrorPair(code: Int, errorTitle: String? = null): Pair<String, String> {
        var message: String
        var title: String = if (ServerOp.get(this) == "login") {
            getString(R.string.application_login_failed)
        } else {
            getString(R.string.ApplicationRegistrationFailure)
        }

        message = getString(ResponseErrorCode.getUnknownBackendError().second)
        if (errorTitle != null && errorTitle.equals(
                "retries_exceeded",
                ignoreCase = true
            )
        ) {
            message = getString(R.string.login_to_many_tries)
        }

        return Pair(title, message)
    }

    /**
     * The dialog is added as an untagged fragment. FragmentTransaction.commit throws if called
     * after the activity state has been saved.
     */
    fun showErrorDialog(title: String, message: String) {
        val dialog = MessageDialog.Builder(this)
            .setTitle(title)
            .setDescription(message)
            .build()

        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        transaction.add(dialog, null)
        transaction.commit()
    }

    /**
     * Calls made while finishing or destroyed are dropped, so no dialog is shown on a dead window.
     */
    fun showProgress(boldText: String) {
        if (!isActivityGone) {
            progressBar.setMessage(boldText)
            progressBar.show()
        }
    }

    /**
     * Hides every error label and clears the selected state that toggleFieldError uses to mark
     * invalid fields.
     */
    fun resetErrors() {
        findViewById<TextView>(R.id.loginError).visibility = View.GONE
        findViewById<TextView>(R.id.loginEmailError).visibility = View.GONE
        findViewById<TextView>(R.id.loginPasswordError).visibility = View.GONE
        findViewById<EditText>(R.id.loginEmailField).isSelected = false
        findViewById<TextInputEditText>(R.id.loginPasswordField).isSelected = false
        findViewById<TextView>(R.id.registerError).visibility = View.GONE
        findViewById<TextView>(R.id.registerFullNameError).visibility = View.GONE
        findViewById<TextView>(R.id.registerEmailError).visibility = View.GONE
        findViewById<TextView>(R.id.registerPasswordError).visibility = View.GONE
        findViewById<EditText>(R.id.registerFullNameField).isSelected = false
        findViewById<EditText>(R.id.registerEmailField).isSelected = false
        findViewById<TextInputEditText>(R.id.registerPasswordField).isSelected = false
    }

    /**
     * The offline check returns before authType is stored. A null authType returns after storing
     * it but before any mode or spinner change. With an empty anonymousAccessToken, the client is
     * initialized and onInitSuccess calls back in with the same method and mode. Otherwise the
     * request is dispatched by method.
     */
    fun performAuthentication(authType: String?, isLogin: Boolean) {
        val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        val binder = currentFocus?.windowToken
        if (binder != null) {
            // Only asks the keyboard to hide when an input is actually connected to it.
            if (inputManager.isAcceptingText) {
                inputManager.hideSoftInputFromWindow(binder, 0)
            }
        }

        val loginError = findViewById<TextView>(R.id.loginError)
        loginError.setVisibility(View.GONE)
        val registerError = findViewById<TextView>(R.id.registerError)
        registerError.setVisibility(View.GONE)

        if (!ConnectivityUtil.isConnected(this)) {
            if (isLogin) {
                loginError.setText(getString(R.string.refresh_no_network))
                loginError.setVisibility(View.VISIBLE)
            } else {
                registerError.setText(getString(R.string.refresh_no_network))
                registerError.setVisibility(View.VISIBLE)
            }
            return
        }

        this.authType = authType

        if (authType == null) {
            return
        }

        // Persisted so that onInitSuccess, onActivityResult and the event handlers can recover the
        // mode after this call returns.
        ServerOp.set(this, if (isLogin) "login" else "register")

        showProgress(getString(if (isLogin) R.string.LoginToApplicationServer else R.string.RegisteringToApplicationServer))

        // If initialization succeeds but the token is still empty, the re-entry from onInitSuccess
        // initializes again.
        if (getDataHolder().anonymousAccessToken.isEmpty()) {
            OAuthHelper.initOauthClient(
                this, isSignUpOnly(), getClientId(), getClientSecret(), getScope(),
                getDataHolder(), initListener = this
            )
        } else {
            if (authType == AuthenticationTypes.FACEBOOK.value) {
                // Resets the guard so that the upcoming activity result, requested with code 7 or
                // 6, is accepted.
                fbOrGoogleInProgress = false
                FacebookConnectActivity.start(this, 7)
            } else if (authType == AuthenticationTypes.GOOGLE.value) {
                fbOrGoogleInProgress = false
                GoogleConnectActivity.start(this, getGoogleClientId(), 6)
            } else if (authType == AuthenticationTypes.EMAIL.value) {
                if (isLogin) {
                    oauthController.loginWithEmail(
                        email,
                        password,
                        AppVersionUtil.isTrustedDevice(this),
                        this
                    )
                } else {
                    // The whole full-name input goes into firstName on the user built by
                    // OAuthHelper.
                    val user = OAuthHelper.buildUser(this)
                    user.firstName = fullName
                    oauthController.registerWithEmail(
                        email,
                        password,
                        user,
                        AppVersionUtil.isTrustedDevice(this)
                    )
                }
            }
        }
    }

    /**
     * Builds the recovery page address from the backend web URL and the path resource. When no
     * activity can open it, a toast is shown instead.
     */
    fun openRecoverPasswordPage() {
        val url =
            UrlHelper.getStringWithDefault(
                this,
                BackendEnvironment.webUrl,
                getString(R.string.URLPathRecover)
            )
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        if (!ActivityNavigator.tryStartActivity(this, intent)) {
            Toast.makeText(this, R.string.no_browser_installed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The selected state is the invalid styling. For example, isValid false marks the field
     * selected and shows its error label.
     */
    fun toggleFieldError(field: View, error: View, isValid: Boolean) {
        field.isSelected = !isValid
        error.visibility = if (isValid) View.GONE else View.VISIBLE
    }

    /**
     * Both fields are always checked, so each error label is updated even after the email fails.
     * The password must have at least 5 characters: "abcd" fails and "abcde" passes.
     */
    fun validateLoginForm(): Boolean {
        var isValid = true

        email = findViewById<EditText>(R.id.loginEmailField).text.toString()
        val isEmailValid = email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
        toggleFieldError(
            findViewById<EditText>(R.id.loginEmailField),
            findViewById<TextView>(R.id.loginEmailError),
            isEmailValid
        )
        isValid = isValid && isEmailValid

        password = findViewById<TextInputEditText>(R.id.loginPasswordField).text.toString()
        val isPasswordValid = password.isNotEmpty() && password.length >= 5
        toggleFieldError(
            findViewById<TextInputEditText>(R.id.loginPasswordField),
            findViewById<TextView>(R.id.loginPasswordError),
            isPasswordValid
        )
        isValid = isValid && isPasswordValid

        hasValidationError = !isValid
        return isValid
    }

    /**
     * The name is not trimmed, so a whitespace-only name passes. Email and password follow the
     * same rules as the login form.
     */
    fun validateRegisterForm(): Boolean {
        var isValid = true

        fullName = findViewById<EditText>(R.id.registerFullNameField).text.toString()
        val isNameValid = fullName.isNotEmpty()
        toggleFieldError(
            findViewById<EditText>(R.id.registerFullNameField),
            findViewById<TextView>(R.id.registerFullNameError),
            isNameValid
        )
        isValid = isValid && isNameValid

        email = findViewById<EditText>(R.id.registerEmailField).text.toString()
        val isEmailValid = email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
        toggleFieldError(
            findViewById<EditText>(R.id.registerEmailField),
            findViewById<TextView>(R.id.registerEmailError),
            isEmailValid
        )
        isValid = isValid && isEmailValid

        password = findViewById<TextInputEditText>(R.id.registerPasswordField).text.toString()
        val isPasswordValid = password.isNotEmpty() && password.length >= 5
        toggleFieldError(
            findViewById<TextInputEditText>(R.id.registerPasswordField),
            findViewById<TextView>(R.id.registerPasswordError),
            isPasswordValid
        )
        isValid = isValid && isPasswordValid

        hasValidationError = !isValid
        return isValid
    }

    /**
     * Falls back to an empty string when OAuthHelper yields no message; the result is shown on the
     * OTP screen.
     */
    fun getPhoneNumberEnding(error: VolleyError?): String {
        return OAuthHelper.getErrorMessage(error) ?: ""
    }

    /**
     * Overwrites the token stored for the current email with an empty string, and only when a
     * non-empty one is stored.
     */
    fun clearTrustedToken() {
        if (onTrustedTokenRetrieved().isNotEmpty()) {
            onTrustedTokenReceived("")
        }
    }

    /**
     * Tokens are stored per email, so a changed email reads a different slot.
     */
    override fun onTrustedTokenRetrieved(): String {
        return PersistenceUtil.getString2(applicationContext, email)
    }

    override fun onTrustedTokenReceived(token: String) {
        PersistenceUtil.putString2(applicationContext, email, token)
    }

    /**
     * Re-running performAuthentication shows the spinner again and, now that the client is set up,
     * dispatches the stored method.
     */
    override fun onInitSuccess() {
        hideProgress()
        EventBus.getDefault().post(OAuthFlowInitialized(true))
        val isLogin = ServerOp.get(this) == "login"
        performAuthentication(authType, isLogin)
    }

    /**
     * The type argument is ignored; both overloads end the same way.
     */
    override fun onInitError(error: VolleyError, type: String) {
        onInitError(error)
    }

    /**
     * An init failure closes the whole screen after a short toast.
     */
    override fun onInitError(error: VolleyError?) {
        hideProgress()
        Toast.makeText(this, getString(R.string.web_error_unknown_error), Toast.LENGTH_SHORT).show()
        finish()
    }

    val isActivityGone: Boolean
        get() = isFinishing || isDestroyed

    fun onEventMainThread(ev: OAuthCaptchaError) {
        hideProgress()
        showBackendError(ev.errorCode)
    }

    /**
     * Open so that subclasses can change the mapping. 45 and 47 become inline messages, and every
     * other code shows a dialog.
     */
    open fun onEventMainThread(ev: OAuthCreateUserError) {
        hideProgress()
        when (ev.errorCode) {
            45 -> showError(
                getString(
                    R.string.web_error_existing_account
                )
            )
            47 -> showError(
                getString(
                    R.string.backend_password_complexity_too_low
                )
            )
            else -> showBackendError(ev.errorCode)
        }
    }

    /**
     * Success only posts OAuthCompleted. For an error, the status comes from the network response,
     * or Int.MIN_VALUE when there is none. Any status other than 400 or 401 shows a dialog and
     * returns without posting OAuthCompleted.
     */
    fun onEventMainThread(ev: OAuthResult) {
        hideProgress()

        val isLogin = ServerOp.get(this) == "login"
        val error = ev.error
        if (error != null) {
            val statusCode = error.networkResponse?.statusCode ?: Int.MIN_VALUE
            val parsedFields = OAuthHelper.parseErrorFields(error)
            // The third parsed field is the error title. A null title matches none of the
            // case-insensitive comparisons below.
            val errorTitle = parsedFields[2] as String?
            val actionUrl: String?
            if (statusCode == "400".toInt()) {
                // required_captcha still shows the invalid-password message after starting captcha
                // sign-in. Only disabled_account replaces the message.
                var baseMessage = getString(R.string.web_error_login_invalid_password)
                if (errorTitle.equals(
                        "required_captcha",
                        ignoreCase = true
                    )
                ) {
                    oauthController.signInWithToken(applicationContext, getCaptchaSiteKey())
                } else if (errorTitle.equals(
                        "disabled_account",
                        ignoreCase = true
                    )
                ) {
                    baseMessage = getString(R.string.web_error_disabled_account)
                }
                showError(baseMessage)
                actionUrl = baseMessage
            } else if (statusCode == "401".toInt()) {
                if (errorTitle.equals(
                        "invalid_otp",
                        ignoreCase = true
                    ) ||
                    errorTitle.equals(
                        "expired_otp",
                        ignoreCase = true
                    )
                ) {
                    // An OTP title opens the code screen with request code 8, handing over the
                    // phone ending, the credentials and any social token.
                    val phoneNumber = getPhoneNumberEnding(error)
                    fbOrGoogleInProgress = false
                    // Drops the stored trusted token for this email before the code is requested
                    // again.
                    clearTrustedToken()
                    SsoOtpActivity.start(
                        this,
                        8,
                        errorTitle,
                        phoneNumber,
                        email,
                        password,
                        facebookToken,
                        googleToken,
                        shouldUseOtp()
                    )
                    // Cleared after the handover so that a later attempt does not resend a stale
                    // social token.
                    facebookToken = ""
                    googleToken = ""
                    actionUrl = null
                } else if (errorTitle.equals(
                        "retries_exceeded",
                        ignoreCase = true
                    )
                ) {
                    val authErrorContainer = this.getAuthErrorPair(statusCode, errorTitle)
                    showErrorDialog(authErrorContainer.first, authErrorContainer.second)
                    actionUrl = authErrorContainer.second
                } else if (errorTitle.equals(
                        "invalid_credentials",
                        ignoreCase = true
                    )
                ) {
                    val message = getString(R.string.web_error_login_invalid_password)
                    showError(message)
                    actionUrl = message
                } else {
                    val authErrorContainer = this.getAuthErrorPair(statusCode)
                    showErrorDialog(authErrorContainer.first, authErrorContainer.second)
                    actionUrl = authErrorContainer.second
                }
            } else {
                showBackendError(statusCode)
                return
            }

            // For 400 and 401 errors, the event carries the status, the title and actionUrl.
            // actionUrl holds the message text that was shown, or null when the OTP screen opened.
            EventBus.getDefault().post(
                OAuthCompleted(
                    this.authType,
                    isLogin,
                    statusCode,
                    errorTitle,
                    actionUrl
                )
            )
        } else {
            EventBus.getDefault().post(OAuthCompleted(this.authType, isLogin))
        }
    }

    companion object {
        val TAG: String = SsoNativeActivity::class.java.simpleName
        /**
         * Bundle key under which onSaveInstanceState stores authType and onCreate reads it back.
         */
        private const val BUNDLE_AUTH_TYPE: String = "auth_type_key"
    }
}
