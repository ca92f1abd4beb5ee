/*
 * Changes the master password in two steps. A UserInputScreenFragment first asks for the current
 * password or a biometric check, and LockScreenActivityPresenter verifies it, reporting back
 * through the UnlockView callbacks. On success the container is swapped for
 * CreateNewMasterPasswordFragment, or, in the migration flow with the matching unlock action,
 * MainActivity is opened instead. The migration flag comes from the intent extra set by
 * createIntent and is read in onCreate before the fragment is shown.
 */
package com.brarilia.passwordmanager.authentication.changePass

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.Toolbar
import app.biometric.BiometricUtils2
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.authentication.trackUnlockInitiated
import com.brarilia.passwordmanager.authentication.activities.LockScreenActivity
import com.brarilia.passwordmanager.fragments.UserInputScreenFragment
import com.brarilia.passwordmanager.main.MainActivity
import com.brarilia.passwordmanager.presenters.ActionOnUnlock
import com.brarilia.passwordmanager.presenters.LockScreenActivityPresenter
import com.brarilia.passwordmanager.presenters.UnlockView
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.tracking.TrackingEvents
import com.brarilia.passwordmanager.tracking.logEvent
import com.brarilia.passwordmanager.utils.replaceFragment
import app.di.AppComponentHolder
import javax.crypto.Cipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import settings.SettingsStore

class ChangeMPActivity : LockAppCompatActivity(), UserInputScreenFragment.ActionListener,
    UnlockView {

    /**
     * One instance is kept for the activity's life, so presenter callbacks such as showError and
     * clearPassword reach the same fragment that onCreate placed in the container.
     */
    private val inputFragment = UserInputScreenFragment()
    /**
     * Constructed with this activity as its view; all calls go through ?. so a null presenter
     * skips them.
     */
    private var presenter: LockScreenActivityPresenter? = LockScreenActivityPresenter(this)

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar_with_text)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title =
                getString(R.string.passwordManager_ChangeMasterPassword_Title)
    }

    /**
     * Defaults to false until onCreate reads the extra; it changes the biometric check, the
     * fingerprint handling and where a successful unlock leads.
     */
    private var isMigrationFlow = false

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up is handled the same as back, so both cancel with the launching-external flag set.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        // The launching-external flag is set before finishing so that leaving here with back or
        // up is not followed by a lock screen prompt.
        LockAppCompatActivity.setLaunchingExternal(
            true
        )
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_mp_and_create_new)

        // The key must match the one written in createIntent, otherwise the flow silently falls
        // back to false.
        isMigrationFlow = intent.getBooleanExtra("is_migration_flow", false)
        if (isMigrationFlow) {
            logEvent(TrackingEvents.resetAccount, mapOf("context" to "migration"))
        }

        setupToolbar()
        replaceFragment(this, R.id.container,
                inputFragment, UserInputScreenFragment::class.simpleName)
    }

    override fun onSkip() {}

    /**
     * Called back by the fragment once it is shown. It configures the fragment for the
     * verify-current-password step, after first offering biometrics if they apply.
     */
    override fun onScreenStarted() {

        promptBiometric()

        inputFragment.hideSubtitle()
        inputFragment.setHintContainerVisible(true)
        inputFragment.setContinueVisible(true)
        inputFragment.setLoggedInUser(AppComponentHolder.getAppComponent().dataRepo.currentEmail())

        inputFragment.setContinueButtonText(R.string.passwordManager_ChangeMasterPassword_Button)
        inputFragment.setTitleText(R.string.passwordManager_ChangeMasterPassword_CreateTitle)
        inputFragment.setUserLabelVisible(false)
        inputFragment.setLogoutVisible(false)
        inputFragment.setKeyboardVisible(false)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun promptBiometric() {

        //check fingerprints availability
        if (!BiometricUtils2.isBiometricAvailable(this)) {
            return
        }

        // For example, in migration with the legacy fingerprint preference on, biometrics are
        // offered even when SettingsStore has them off; outside migration only the SettingsStore
        // setting counts.
        val isFingerprintUnlockEnabled: Boolean = (isMigrationFlow
                && AppPreferences.isFingerprintUnlockEnabled(this)) || SettingsStore.isBiometricUnlockEnabled()
        if (isFingerprintUnlockEnabled) {
            inputFragment.onFingerprintAvailable(false)
        }
    }

    override fun onContinueWithPassword(editTextString: String) {
        onPasswordSubmitted(editTextString)
    }

    override fun onPasswordSubmitted(editTextString: String) {

        // Tracking runs before the empty check, so an empty submission is still counted as an
        // unlock attempt.
        trackUnlockInitiated(Tracking.OccurrenceContext.PWM, "password")

        if (editTextString.isEmpty()) {
            inputFragment.showError(getString(R.string.password_requiredError_hint))
            return
        }
        // Only a non-empty password reaches the presenter; the result comes back through
        // onUnlockSuccessful or showError.
        presenter?.submitPin(editTextString, null)
    }

    override fun onFingerprintAuthenticated(cipher: Cipher?) {
        // The migration flag goes along so the presenter can choose the unlock action checked in
        // onUnlockSuccessful.
        presenter?.onValidFingerprint(cipher, isMigrationFlow)
    }

    override fun clearPassword() {
        inputFragment.clearPassword()
    }

    override fun closeScreen() {
        finish()
    }

    override fun onCancel() {
        finish()
    }

    override fun showError(error: String) {
        inputFragment.showError(error)
    }

    override fun onUnlockSuccessful(key: String, action: ActionOnUnlock) {
        // Migration with SHOW_MAIN_SCREEN_AFTER_MIGRATION goes to the main screen; every other
        // case, including migration with a different action, moves on to creating the new
        // password.
        if (isMigrationFlow && action == ActionOnUnlock.SHOW_MAIN_SCREEN_AFTER_MIGRATION) {
            MainActivity.start(this, null)
            finish()
        } else {
            replaceFragment(this, R.id.container,
                    CreateNewMasterPasswordFragment.newInstance(
                            isMigrationFlow
                    ), CreateNewMasterPasswordFragment::class.simpleName)
        }
    }

    override fun setLockScreenMode(screen: LockScreenActivity.LockScreenMode) {
    }

    override suspend fun showButtonProgress() {
        // The presenter calls these from coroutines; switching to Main keeps the fragment's view
        // updates on the UI thread whatever dispatcher the caller uses.
        withContext(Dispatchers.Main) {
            inputFragment.showButtonProgress()
        }
    }

    override suspend fun hideButtonProgress() {
        withContext(Dispatchers.Main) {
            inputFragment.hideButtonProgress()
        }
    }

    override fun onTooManyAttempts() {
    }

    override fun getContext(): Context {
        return this
    }

    companion object {
        /**
         * isMigrationFlow defaults to false, so plain callers get the ordinary change-password
         * flow.
         */
        fun createIntent(context: Context, isMigrationFlow: Boolean = false): Intent {
            val intent = Intent(context, ChangeMPActivity::class.java)
            intent.putExtra("is_migration_flow", isMigrationFlow)
            return intent
        }
    }
}
