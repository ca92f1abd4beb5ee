/*
 * Unlocks the app for a signed-in user with either a typed master password or biometric
 * authentication, then hands control back to the hosting activity. A typed password goes through
 * unlockWithPassword. It tries a local check first and falls back to UserDataManager.verifyPin. On
 * success, onCorrectMasterPassEntered derives a hash and a file key, refreshes the session and
 * opens the vault in a coroutine. A biometric success arrives in onAuthSucceeded, which reads the
 * keys from the returned Cipher instead of using a password. Password failures go to
 * handleUnlockError, which counts them. The unlock button's spinner is cleared by
 * resetUnlockButton on vault success or on error.
 */
package com.brarilia.passwordmanager.fragments

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.lifecycle.lifecycleScope
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.authentication.trackUnlockEvent
import com.brarilia.passwordmanager.authentication.trackUnlockFailed
import com.brarilia.passwordmanager.authentication.trackUnlockInitiated
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.data.filemanager.FileKeyCipher
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.licensing.LicensingHelper
import com.brarilia.passwordmanager.logout.LogoutUtils
import com.brarilia.passwordmanager.services.DistinctIdService
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.userAccount.user.ResultCallback
import com.brarilia.passwordmanager.userAccount.user.UserDataManager
import com.brarilia.passwordmanager.utils.LockUtils
import com.brarilia.passwordmanager.utils.error.PWMException
import com.brarilia.passwordmanager.utils.showToast
import com.github.razir.progressbutton.attachTextChangeAnimator
import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.biometric.BiometricAuthenticator
import app.biometric.BiometricCallback
import app.biometric.BiometricUtils2
import app.crypto.keystore.CryptoHelper
import app.crypto.keystore.KeyStoreManager
import app.di.AppComponentHolder
import settings.SettingsStore
import javax.crypto.Cipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Passed as the BiometricCallback in startFingerprintAuth, so biometric results come back through
 * onAuthSucceeded and onAuthFailed.
 */
class ShareUnlockFragment : BaseTitledFragment(), BiometricCallback {

    /**
     * These two mutable fields back the shouldShowBackButton and titleRes overrides, so a creator
     * can change them before the fragment is shown.
     */
    var showBackButton = false
    var titleResId = 2131886368

    /**
     * Read once, when the instance is constructed, and used only for the "logged in as" label;
     * onCorrectMasterPassEntered reads the current email again rather than using this value.
     */
    private val loggedInEmail = AppComponentHolder.getAppComponent().dataRepo.currentEmail()
    private val userDataManager = UserDataManager()

    /**
     * The limit checked with >= in handleUnlockError; the tenth counted failure triggers logout.
     */
    private val maxUnlockAttempts = 10
    var failedAttempts = 0
    /**
     * Set in onViewCreated; trackUnlockEvent reports Tracking.secondsSince(startTime) as the
     * unlock duration.
     */
    var startTime = 0L

    /**
     * Only onTextChanged does work here. showPasswordError attaches this watcher, so any edit made
     * after an error is shown clears that error.
     */
    private val passwordWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            clearPasswordError()
        }

        override fun afterTextChanged(editable: Editable) {
        }
    }

    /**
     * The order matters. The hash and the decrypted file key are pushed into KeyStoreManager and
     * the session before the vault is opened. Setup workers start only while setup is not
     * complete. If there is no current email, no coroutine runs, so neither goToVault nor
     * handleUnlockError is reached.
     */
    private fun onCorrectMasterPassEntered(pin: String) {
        val encryptedPassword = hashPassword(pin)
        val fileKey = decryptFileKey(pin)
        KeyStoreManager.updateKeys(encryptedPassword, fileKey)
        val app = PManagerApplication.instance
        val distinctId = AppPreferences.getDistinctId(app)
        // With no stored distinct id, DistinctIdService is started with the hash; otherwise
        // tracking identifies with the stored id.
        if (TextUtils.isEmpty(distinctId)) {
            DistinctIdService.start(app, encryptedPassword)
        } else {
            Tracking.identifyPostLogin(app, distinctId)
        }
        val ctx = requireContext()
        // The !! throws NullPointerException if hashPassword returned null.
        LockUtils.Companion.refreshSession(ctx, encryptedPassword!!, fileKey)
        if (!AppPreferences.isSetupComplete(app)) {
            app.initializeWorkers()
        }
        trackUnlockEvent(
            Tracking.OccurrenceContext.PWM,
            "password",
            Tracking.secondsSince(startTime),
            LicensingHelper.licenseType
        )

        val email = AppComponentHolder.getAppComponent().dataRepo.currentEmail()
        if (email != null) {
            val accessToken = PMRequestHandler.getToken()
            // The coroutine is tied to the fragment's lifecycle, so it is cancelled if the
            // fragment is destroyed before the vault opens.
            lifecycleScope.launch {
                val result = VaultHelper.openAndUnlockVault(accessToken, email, pin)

                // A null exception on the result is the success signal; anything else counts as a
                // failed attempt.
                if (result.exception == null) {
                    resetUnlockButton()
                    VaultHelper.updateRepositories()
                    goToVault()
                }
                else {
                    handleUnlockError(result.exception)
                }
            }
        }
    }

    /**
     * The ?. calls on activityCallback skip both notifications when the fragment has no callback.
     * LockUtils is still marked unlocked in that case.
     */
    private fun goToVault() {
        LockUtils.Companion.onUnlocked()
        activityCallback?.onError()
        activityCallback?.hideKeyboard()
    }

    /**
     * The spinner is shown before either check. For example, a password that fails checkSecureKey
     * is sent to verifyPin, which answers asynchronously through the ResultCallback below.
     */
    fun unlockWithPassword(password: String) {
        showButtonProgressBar()
        if (SettingsStore.checkSecureKey(password)) {
            onCorrectMasterPassEntered(password)
        } else {
            val context = requireContext()
            userDataManager.verifyPin(context, password, object : ResultCallback {
                override fun onSuccess() {
                    onCorrectMasterPassEntered(password)
                }

                override fun onError(exception: Throwable) {
                    handleUnlockError(exception)
                    // A network failure still counts as a wrong attempt through handleUnlockError;
                    // the toast is shown in addition to that.
                    if (exception is PWMException.NetworkException) {
                        Toast.makeText(this@ShareUnlockFragment.context, getString(2131887058), Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    fun showButtonProgressBar() {
        view?.findViewById<Button>(R.id.unlockButton)?.showProgress {
            progressColor = Color.WHITE
            gravity = 2
        }
        // Disabling the button keeps further taps from starting a second attempt while this one
        // runs.
        view?.findViewById<Button>(R.id.unlockButton)?.isEnabled = false
    }

    /**
     * The count is kept per fragment instance. Once it reaches 10, this and every later failure
     * shows the toast and logs out with TOO_MANY_UNLOCK_ATTEMPTS.
     */
    private fun handleUnlockError(exception: Throwable?) {
        // The input is cleared before the error is shown. When the watcher is already attached
        // from an earlier error, setText("") fires onTextChanged, which clears the old error, and
        // only then is the new error set. Reversing these two steps would wipe the fresh error at
        // once.
        resetUnlockButton()
        clearPasswordInput()
        val errorText = getString(R.string.wrong_master_password)
        showPasswordError(errorText)
        trackUnlockFailed(
            Tracking.OccurrenceContext.PWM,
            "password",
            exception
        )
        failedAttempts++

        if (failedAttempts >= maxUnlockAttempts) {
            // Without an attached context, no toast or logout happens here, but failedAttempts has
            // already been incremented.
            context?.let {
                Toast.makeText(it, getString(2131886963), Toast.LENGTH_SHORT).show()
                LogoutUtils.logout(
                    it,
                    LogoutUtils.LogoutType.TOO_MANY_UNLOCK_ATTEMPTS,
                    null
                )
            }

        }
    }

    fun resetUnlockButton() {
        view?.findViewById<Button>(R.id.unlockButton)?.isEnabled = true
        view?.findViewById<Button>(R.id.unlockButton)?.hideProgress(2131886949)
    }

    /**
     * Returns null when SettingsStore holds no backend file key. Otherwise the stored key is
     * decrypted with the master password, so a wrong password cannot be caught here before
     * verification.
     */
    fun decryptFileKey(masterKey: String): String? {
        val fileKey = SettingsStore.getFileKeyBackend()
        return if (TextUtils.isEmpty(fileKey)) {
            null
        } else {
            FileKeyCipher.decryptKey(fileKey, masterKey)
        }
    }

    /**
     * The salt or key comes from SettingsStore; the result is what the rest of the class calls
     * encryptedPassword.
     */
    fun hashPassword(password: String): String? {
        return CryptoHelper.hash(password, SettingsStore.getKey())
    }


    private fun showPasswordError(error: String) {
        requireView().findViewById<TextInputLayout>(R.id.tilMasterPassword).error = error
        // The watcher is attached only once an error is shown, so typing before any error clears
        // nothing.
        requireView().findViewById<TextInputEditText>(R.id.etMasterPassword).addTextChangedListener(passwordWatcher)
    }

    private fun clearPasswordInput() {
        requireView().findViewById<TextInputEditText>(R.id.etMasterPassword).setText("")
        requireView().findViewById<TextInputEditText>(R.id.etMasterPassword).requestFocus()
    }

    private fun clearPasswordError() {
        // Returns early when there is no view or the layout is missing, so requireView below
        // cannot throw.
        if (view?.findViewById<TextInputLayout>(R.id.tilMasterPassword) == null) return
        requireView().findViewById<TextInputLayout>(R.id.tilMasterPassword)?.error = null
        requireView().findViewById<TextInputLayout>(R.id.tilMasterPassword)?.isErrorEnabled = false
    }

    // Handling through coroutines
    override fun onAuthSucceeded(cipher: Cipher?) {
        trackUnlockInitiated(Tracking.OccurrenceContext.PWM, "fingerprint")
        val activity = requireActivity()
        // A finishing activity ends the flow silently; the unlock is tracked as initiated but
        // never as completed or failed.
        if (activity.isFinishing) return
        val key = KeyStoreManager.getKey(cipher)

        val fileKey = KeyStoreManager.getFileKey(cipher)
        // A null or empty key from the Cipher shows the toast on the UI thread without trying to
        // open the vault. This path never increments failedAttempts or shows the button spinner.
        if(!key.isNullOrEmpty()) {
            lifecycleScope.launch {
                val success:Boolean = VaultHelper.openVaultSeamlessly()

                if(success) {
                    // The session is refreshed only after openVaultSeamlessly reports success,
                    // using the Cipher-derived key and file key.
                    LockUtils.Companion.refreshSession(activity, key, fileKey)
                    goToVault()
                }
                else {
                    withContext(Dispatchers.Main) {
                        activity.showToast(2131886748)
                    }
                }


            }
        }
        else {
            activity.runOnUiThread {
                activity.showToast(2131886748)
            }
        }
    }

    /**
     * A biometric failure is only tracked; it changes no UI and does not count toward
     * maxUnlockAttempts.
     */
    override fun onAuthFailed() {
        val occurrenceContext = Tracking.OccurrenceContext.PWM
        trackUnlockInitiated(occurrenceContext, "fingerprint")
        trackUnlockFailed(occurrenceContext, "fingerprint", null)
    }

    override val shouldShowBackButton: Boolean
        get() = showBackButton

    override val titleRes: Int
        get() = titleResId

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(2131558580, container, false)
        val activity = requireActivity()
        // The biometric row appears only when the device supports it and the setting is on. In
        // that case the prompt starts immediately during view creation, and the icon can restart
        // it.
        if (BiometricUtils2.isBiometricAvailable(activity) && SettingsStore.isBiometricUnlockEnabled()
        ) {
            view.findViewById<LinearLayout>(R.id.unlock_with_fingerprint_layout).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.biometricButton).setOnClickListener {
                startFingerprintAuth(requireActivity())
            }
            startFingerprintAuth(requireActivity())
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reset each time the view is created, so the reported duration counts from the latest
        // view.
        startTime = System.currentTimeMillis()
        requireView().findViewById<Button>(R.id.unlockButton).setOnClickListener {
            // The input is trimmed, so a whitespace-only entry counts as empty and shows the
            // empty-password error without any check.
            val password = requireView().findViewById<TextInputEditText>(R.id.etMasterPassword).text.toString().trim()
            if (password.isEmpty()) {
                val errorText = getString(R.string.input_empty_password)
                showPasswordError(errorText)
            } else {
                unlockWithPassword(password)
            }
        }
        val emailDescription = requireView().findViewById<TextView>(R.id.userEmail)
        val emailDescriptionText = getString(R.string.user_logged_in_as)
        emailDescription.text = String.format(emailDescriptionText, loggedInEmail)
        // Binding to viewLifecycleOwner ties the progress-button state to the view, which
        // showProgress and hideProgress work with later.
        viewLifecycleOwner.bindProgressButton(requireView().findViewById<Button>(R.id.unlockButton))
        requireView().findViewById<Button>(R.id.unlockButton).attachTextChangeAnimator()

    }

    /**
     * A new BiometricAuthenticator is built on every call, and this fragment is passed as both
     * arguments.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun startFingerprintAuth(context: Context) {
        val biometricAuthenticator = BiometricAuthenticator(context)
        biometricAuthenticator.authenticate(this, this)
    }

    companion object {
        /**
         * Returns an instance with default fields; callers can then set showBackButton or
         * titleResId.
         */
        fun create(): ShareUnlockFragment {
            return ShareUnlockFragment()
        }
    }
}
