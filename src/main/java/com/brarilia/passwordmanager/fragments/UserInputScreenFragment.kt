/*
 * Drives a password entry screen: it inflates the form, wires its buttons and reports user actions
 * to the hosting context, which must implement ActionListener or onAttach throws. The host
 * configures the screen through setter methods once the view exists, while setUp must be called
 * before onCreateView because showCancel is read only in setUpViews. Button clicks route through
 * onButtonClick, which dispatches by view id, and Enter or Done on the keyboard submits through
 * onPasswordSubmitted. Fingerprint unlock runs BiometricAuthenticator with this fragment as
 * callback, and a global layout listener shifts the form upward while the soft keyboard covers the
 * continue button.
 */
package com.brarilia.passwordmanager.fragments

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import app.biometric.BiometricAuthenticator
import app.biometric.BiometricCallback
import app.biometric.BiometricUtils2
import com.brarilia.passwordmanager.activities.BaseAppCompatActivity
import com.brarilia.passwordmanager.authentication.activities.AuthActivity
import com.brarilia.passwordmanager.authentication.trackUnlockFailed
import com.brarilia.passwordmanager.authentication.trackUnlockInitiated
import com.brarilia.passwordmanager.logout.LogoutUtils
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.ui.PasswordStrengthIndicator
import com.github.razir.progressbutton.DrawableButton
import com.github.razir.progressbutton.attachTextChangeAnimator
import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lanretro.idsc.api.R
import settings.SettingsStore
import javax.crypto.Cipher

class UserInputScreenFragment : Fragment(), PasswordStrengthIndicator.StrengthCallback, BiometricCallback {

    companion object {
        val TAG = UserInputScreenFragment::class.java.simpleName
    }

    /**
     * Set in onAttach from the host context; every user action is reported through it.
     */
    private var listener: ActionListener? = null
    private var titleView: TextView? = null
    private var subtitleView: TextView? = null
    private var passwordInput: TextInputEditText? = null
    private var passwordLayout: TextInputLayout? = null
    private var strengthIndicator: PasswordStrengthIndicator? = null
    private var strengthIndicatorAttached: Boolean = false

    /**
     * Last error kind shown by showPasswordError; cleared when the strength indicator reports a
     * change.
     */
    private var passwordError: ChoosePasswordError? = null

    private var hintContainer: LinearLayout? = null
    private var contentView: View? = null
    private var userLabel: TextView? = null
    private var continueButton: TextView? = null
    private var logoutButton: TextView? = null
    private var cancelButton: TextView? = null
    private var fingerprintLayout: LinearLayout? = null
    /**
     * Written by setUp and read once in setUpViews, so it must be set before the view is created
     * to have any effect.
     */
    private var showCancel: Boolean = false
    private var keyboardShiftView : View? = null
    private var optionsContainer : LinearLayout? = null
    private var skipButton: TextView? = null


    /**
     * Zero means no keyboard shift has been measured yet; adjustForKeyboard captures real
     * positions the first time the keyboard is detected.
     */
    private var originalTranslationY = 0f
    private var shiftedTranslationY = 0f

    /**
     * Submits on a hardware Enter key-down or the soft keyboard's Done action; returning true
     * consumes the event so default editor handling does not also run.
     */
    private val editorActionListener = TextView.OnEditorActionListener { view, actionId, event ->
        if ((event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
            listener?.onPasswordSubmitted(getPasswordText())
            return@OnEditorActionListener true
        }
        false
    }

    /**
     * These handlers forward to onButtonClick, which decides by view id; the fingerprint icon
     * instead starts biometric auth directly.
     */
    private fun onContinueClick(view: View) {
        onButtonClick(view)
    }

    private fun onLogoutClick(view: View) {
        onButtonClick(view)
    }

    private fun onCancelClick(view: View) {
        onButtonClick(view)
    }

    private fun onFingerprintIconClick(view: View) {
        startFingerprintAuth(requireActivity())
    }

    private fun onSkipClick(view: View) {
        onButtonClick(view)
    }

    private fun onPasswordChanged() {
        clearError()
    }

    /**
     * Registered by showError, so the next edit of the password clears the shown error.
     */
    private val passwordTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) = Unit

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            onPasswordChanged()
        }
    }

    private fun clearError() {
        // Returns early before the view is created, while the layout reference is still null.
        passwordLayout ?: return
        passwordLayout?.error = null
        passwordLayout?.isErrorEnabled = false
    }

    enum class ChoosePasswordError {
        EMPTY_PASSWORD, WEAK_PASSWORD
    }

    /**
     * Callbacks the host context must implement; onAttach enforces this with a cast.
     */
    interface ActionListener {

        fun onScreenStarted()
        fun onContinueWithPassword(password: String)
        fun onCancel()
        fun onPasswordSubmitted(password: String)
        fun onFingerprintAuthenticated(cipher: Cipher?)
        fun onSkip()
    }

    /**
     * The fragment also implements BiometricCallback, so results come back to onAuthSucceeded or
     * onAuthFailed.
     */
    @RequiresApi(23)
    private fun startFingerprintAuth(context: Context) {
        val biometricAuthenticator = BiometricAuthenticator(context)
        biometricAuthenticator.authenticate(this, this)
    }

    // Moves the content up while the keyboard covers the continue button
    private fun adjustForKeyboard() {
        var contentViewWindowRect = Rect()
        contentView?.getWindowVisibleDisplayFrame(contentViewWindowRect)
        val contentViewHeight = contentView!!.height
        // Example: content height 2000 with the visible frame ending at 1200 gives 800 hidden
        // pixels; with the continue button's bottom at 1500 and height 100, the threshold is 2000
        // - 1600 = 400, so 800 counts as keyboard visible, while with no keyboard roughly 0 does
        // not.
        val pixelsHidden = contentViewHeight - contentViewWindowRect.bottom
        val keyboardIsVisible =
            pixelsHidden > contentViewHeight - (continueButton!!.bottom + continueButton!!.height)

        if (keyboardIsVisible) {
            // Positions are captured once, on the first keyboard appearance, so later passes reuse
            // them instead of measuring an already shifted view.
            if (originalTranslationY == 0f) {
                originalTranslationY = keyboardShiftView?.y!!
                // Example: shift view at y 300, continue at 900 and password at 600 gives 300 -
                // 300 / 1.2 = 50.
                shiftedTranslationY =
                    keyboardShiftView?.y!! - (continueButton?.y!! - passwordLayout?.y!!) / 1.2f
            }
            keyboardShiftView!!.y = shiftedTranslationY
        } else if (originalTranslationY != 0f) {
            keyboardShiftView!!.y = originalTranslationY
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Casting the context means only the hosting activity can be the listener; a failed cast
        // is rethrown with a clearer message.
        listener = try {
            context as ActionListener
        } catch (e: ClassCastException) {
            throw ClassCastException(
                "$context must implement ${ActionListener::class.java.simpleName}"
            )
        }
    }

    /**
     * Caches every view the setters use; those setters are null-safe, so calls made before this
     * point do nothing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view =
            inflater.inflate(R.layout.fragment_user_input_layout, container, false)
        titleView = view.findViewById(R.id.title)
        subtitleView = view.findViewById(R.id.subtitle)
        passwordInput = view.findViewById(R.id.password_input)
        hintContainer = view.findViewById(R.id.hintContainer)
        userLabel = view.findViewById(R.id.userLabel)
        continueButton = view.findViewById<TextView>(R.id.continue_button)
        passwordLayout = view.findViewById(R.id.choose_password_password_layout)
        logoutButton = view.findViewById(R.id.logout_button)
        cancelButton = view.findViewById(R.id.cancel_button)
        strengthIndicator = view.findViewById(R.id.strengthIndicator)
        contentView = view.findViewById(R.id.rootView)
        keyboardShiftView = view.findViewById(R.id.keyboardShiftView)
        optionsContainer = view.findViewById(R.id.options_container)
        skipButton = view.findViewById(R.id.skip_button)

        continueButton?.setOnClickListener(::onContinueClick)
        logoutButton?.setOnClickListener(::onLogoutClick)
        cancelButton?.setOnClickListener(::onCancelClick)
        skipButton?.setOnClickListener(::onSkipClick)

        setUpViews(view)
        return view
    }

    private fun setUpViews(view: View) {
        passwordLayout?.isPasswordVisibilityToggleEnabled = true
        passwordInput?.setOnEditorActionListener(editorActionListener)
        passwordInput?.typeface = userLabel?.typeface
        passwordLayout?.typeface = userLabel?.typeface
        logoutButton?.text = getText(R.string.logout)

        val optionsItemLayout: LinearLayout =
            view.findViewById<LinearLayout>(R.id.uderCtaViews)
        // Inserts the option row at index 0 so it appears before that layout's existing children.
        optionsItemLayout.addView(layoutInflater.inflate(R.layout.activity_user_input_option_layout, null), 0)

        fingerprintLayout = view.findViewById(R.id.fingerprintContainer)
        val fingerprintIcon = view.findViewById<ImageView>(R.id.fingerprint)
        fingerprintIcon.setOnClickListener(::onFingerprintIconClick)

        val context = requireContext()
        // The fingerprint row is shown here only when biometrics are available and the user's
        // setting allows it; otherwise it keeps its layout visibility.
        if (BiometricUtils2.isBiometricAvailable(context) && SettingsStore.isBiometricUnlockEnabled()) {
            fingerprintLayout?.visibility = View.VISIBLE
        }

        strengthIndicator?.setPasswordStrengthChangedListener(this)

        // Cancel and logout exclude each other here; setLogoutVisible can change logout visibility
        // later.
        if (showCancel) {
            cancelButton?.visibility = View.VISIBLE
            logoutButton?.visibility = View.GONE

            // The underline spans the whole label, from 0 to its length.
            var content = SpannableString(getString(R.string.cancel)).apply {
                setSpan(UnderlineSpan(), 0, this.length, 0)
            }
            cancelButton?.text = content
        } else {
            cancelButton?.visibility = View.GONE
            logoutButton?.visibility = View.VISIBLE
        }

        addKeyboardListener()

        // Initialize button progress helper
        viewLifecycleOwner.bindProgressButton(continueButton!!)

        // Animates the continue button's label changes made by showProgress and hideProgress.
        continueButton?.attachTextChangeAnimator()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including returning to the screen, so the host can reconfigure it
        // each time.
        listener?.onScreenStarted()
    }

    /**
     * A failed fingerprint attempt records both an unlock start and an unlock failure under the
     * PWM context.
     */
    override fun onAuthFailed() {
        Tracking.OccurrenceContext.PWM.also {
            trackUnlockInitiated(it, "fingerprint")
            trackUnlockFailed(it, "fingerprint", null)
        }
    }

    /**
     * The host activity must be a BaseAppCompatActivity, or this cast throws.
     */
    private fun logout() {
        (requireActivity() as BaseAppCompatActivity).logoutUser(
            LogoutUtils.LogoutType.USER_REQUESTED, null
        )
    }

    fun setSubtitleText(@StringRes stringId: Int) = subtitleView?.setText(stringId)

    fun setUserLabelVisible(visible: Boolean) {
        userLabel?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * A null email sends the user to AuthActivity while attached; with a null email and no
     * activity, the else branch formats null into the label.
     */
    fun setLoggedInUser(email: String?) {
        if (email == null && activity != null) {
            AuthActivity.launch(requireActivity())
        } else {
            userLabel?.text = String.format(getString(R.string.user_logged_in_as), email)
        }
    }

    fun setLogoutVisible(visible: Boolean) {
        logoutButton?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setTitleText(@StringRes stringId: Int) = titleView?.setText(stringId)

    fun setHintContainerVisible(visible: Boolean) {
        hintContainer?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setContinueVisible(visible: Boolean) {
        continueButton?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setOptionsVisible(visible: Boolean) {
        optionsContainer?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setContinueButtonText(@StringRes stringId: Int) = continueButton?.setText(stringId)

    fun setPasswordText(password: String?) {
        passwordInput?.setText(password)
        passwordInput?.requestFocus()
    }

    /**
     * Showing also forces the window's soft input state to always visible; hiding reads
     * passwordInput's window token non-null, so the view must exist.
     */
    fun setKeyboardVisible(visible: Boolean) {
        val imm = requireActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        if (visible) {
            imm.showSoftInput(passwordInput, InputMethodManager.HIDE_IMPLICIT_ONLY)
            requireActivity().window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            )
            passwordInput?.requestFocus()
        } else {
            imm.hideSoftInputFromWindow(passwordInput!!.windowToken, 0)
            passwordInput?.clearFocus()
        }
    }

    /**
     * The button is disabled while the spinner shows, so it cannot be submitted twice during the
     * pending action.
     */
    fun showButtonProgress() {
        continueButton?.showProgress {
            progressColor = Color.WHITE
            gravity = DrawableButton.GRAVITY_CENTER
        }
        continueButton?.isEnabled = false
    }

    /**
     * Re-enables the button and sets its label to the submit string, whatever text it showed
     * before.
     */
    fun hideButtonProgress() {
        continueButton?.isEnabled = true
        continueButton?.hideProgress(R.string.submit)
    }

    /**
     * Stores the error kind so onPasswordStrengthChanged can clear it; the else branch covers
     * WEAK_PASSWORD.
     */
    fun showPasswordError(error: UserInputScreenFragment.ChoosePasswordError) {
        val errorMessageRes = when (error) {
            UserInputScreenFragment.ChoosePasswordError.EMPTY_PASSWORD -> 2131886527
            else -> R.string.password_form_weak_password
        }
        passwordLayout?.error = getString(errorMessageRes)
        passwordError = error
    }

    fun hideSubtitle() {
        subtitleView?.visibility = View.GONE
    }

    fun clearPassword() {
        setPasswordText("")
    }

    /**
     * Unlike showPasswordError, this registers passwordTextWatcher, so the message clears on the
     * next edit.
     */
    fun showError(errorMessage: String?) {
        passwordLayout?.error = errorMessage
        passwordInput?.addTextChangedListener(passwordTextWatcher)
    }

    /**
     * Needs the view to exist, since passwordInput is dereferenced non-null.
     */
    fun attachStrengthIndicator() {
        strengthIndicatorAttached = true
        strengthIndicator?.attachToEditText(passwordInput!!)
    }

    fun setUp(showCancel: Boolean) {
        this.showCancel = showCancel
    }

    /**
     * Before the view exists, Kotlin's toString on the null text yields the string "null".
     */
    fun getPasswordText(): String = passwordInput?.text.toString()

    override fun onPasswordStrengthChanged() {
        // Hide any password error once the strength changes
        passwordLayout?.error = null
        passwordLayout?.isErrorEnabled = false
        // Also drops the stored error kind, which clearError leaves untouched.
        passwordError = null
    }

    /**
     * When available is true, authentication starts immediately; the fingerprint row becomes
     * visible in either case.
     */
    @RequiresApi(23)
    fun onFingerprintAvailable(available: Boolean) {
        if (available) {
            startFingerprintAuth(requireActivity())
        }
        fingerprintLayout?.visibility = View.VISIBLE
    }

    /**
     * Each branch tests a distinct id, so a click triggers only the branch matching its view.
     */
    fun onButtonClick(view: View) {
        val id = view.id
        if (id == R.id.continue_button) {
            listener?.onContinueWithPassword(passwordInput?.text.toString())
        }

        // Disables continue and detaches the logout listener first, so repeated taps cannot start
        // a second logout.
        if (id == R.id.logout_button) {
            continueButton?.isEnabled = false
            logoutButton?.setOnClickListener(null)
            logout()
        }

        if (id == R.id.cancel_button) {
            listener?.onCancel()
        }

        if (id == R.id.skip_button) {
            listener?.onSkip()
        }
    }

    /**
     * The callback fires on every layout pass of the tree, which includes the keyboard showing and
     * hiding.
     */
    fun addKeyboardListener() {
        contentView?.viewTreeObserver?.addOnGlobalLayoutListener(::adjustForKeyboard)
    }

    /**
     * Success records an unlock start, then hands the cipher, which may be null, to the host.
     */
    override fun onAuthSucceeded(cipher: Cipher?) {
        trackUnlockInitiated(
            Tracking.OccurrenceContext.PWM,
            "fingerprint"
        )
        listener?.onFingerprintAuthenticated(cipher)
    }
}
