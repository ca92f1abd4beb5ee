/*
 * Hosts the settings screen and wires its views to SettingsViewModel. onCreate fetches the view
 * model and builds the breach checks dialog, then initViews fills the switches from storage and
 * only afterwards attaches their listeners. Each onResume refreshes the autofill status, settles a
 * pending biometric request and re-observes the pro status, which alone enables the breach checks
 * switch. Turning breach checks on goes through BreachChecksDialog, turning them off goes straight
 * to the view model, and back navigation reports a changed setting to the caller.
 */
package com.brarilia.passwordmanager.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.autofill.AutofillManager
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import app.biometric.BiometricUtils2
import app.settings.LockOptionsAdapter
import app.settings.SettingsViewModel

import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.tracking.Tracking
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

import settings.SettingsStore
import dialogs.BreachChecksDialog

class SettingsActivity : LockAppCompatActivity(), BreachChecksDialog.BreachChecksDialogListener {

    companion object {
        /**
         * Launches this screen for a result, passing key under the extra name extra_key;
         * requestCode comes back with whatever result onBackPressed sets.
         */
        fun start(context: Activity, key: String, requestCode: Int) {
            LockAppCompatActivity.launchActivityForResult(context, Intent(context, SettingsActivity::class.java).apply {
                putExtra("extra_key", key)
            }, requestCode)
        }
    }

    private val tag = SettingsActivity::class.simpleName
    private lateinit var viewModel: SettingsViewModel
    private lateinit var activateBreachChecksDialog: BreachChecksDialog

    override fun onPause() {
        super.onPause()
        // Hides the progress indicator whenever the screen leaves the foreground, so it is not
        // still showing when the user returns.
        findViewById<ProgressBar>(R.id.progressDialog).visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()

        updateAutofillStatus()

        // While this flag is set, the switch is re-read from current biometric availability rather
        // than the stored preference; that value is saved and tracked, and clearing the flag makes
        // this run once per request.
        if (viewModel.biometricEnrollmentRequested) {
            // Refresh the fingerprint switch once the pending request is handled.
            findViewById<SwitchCompat>(R.id.switchFingerprint).apply {
                // The listener from setupClickListeners is already attached, so a changed value
                // here also passes through viewModel.toggleBiometricUnlock.
                isChecked = BiometricUtils2.isBiometricAvailable(this@SettingsActivity)
                SettingsStore.setBiometricUnlockEnabled(isChecked)
                viewModel.biometricEnrollmentRequested = false
                Tracking.trackFingerprintUnlockEnabled(isChecked)
            }
        }

        // Breach check status depends on pro status: see if we should enable the
        // breach checks toggle.
        observeProStatus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        // ViewModelProvider scopes the view model to this activity so it outlives configuration
        // changes; it must be assigned before initViews and onResume, which both read it.
        viewModel = ViewModelProvider(this).get(SettingsViewModel::class.java)
        activateBreachChecksDialog = BreachChecksDialog().apply {
            setListener(this@SettingsActivity)
        }

        initViews()
    }

    /**
     * Setup back button in toolbar and initialize views status: get values from model
     * and set initial lock settings.
     */
    private fun initViews() {
        setupToolbar()
        setupLockSpinner()
        setupAutofill()
        setupFingerprint()

        // Initial switch states come from AppPreferences before setupClickListeners attaches
        // listeners, so these assignments do not call back into the view model.
        findViewById<SwitchCompat>(R.id.switchPreventScreenshots)
            .isChecked = AppPreferences.isPreventScreenshots(this)

        findViewById<SwitchCompat>(R.id.switchClearClipboard)
            .isChecked = AppPreferences.isClearClipboardEnabled(this)

        viewModel.masterPasswordChanged.observe(this, Observer<Boolean?> { passwordChanged ->
            if (passwordChanged != null) {
                showSnackbar(R.string.t_master_password_snackbar_changed)
            }
        })

        setupClickListeners()
    }

    fun showSnackbar(@StringRes messageRes: Int) {
        val snackbar = Snackbar.make(
            findViewById<ScrollView>(R.id.svSettings), getString(messageRes),
            Snackbar.LENGTH_LONG
        ).setDuration(BaseTransientBottomBar.LENGTH_LONG)

        snackbar.view.setBackgroundColor(Color.DKGRAY)
        snackbar
            .view
            .findViewById<TextView>(R.id.snackbar_text)
            .setTextColor(Color.WHITE)
        snackbar.show()
    }

    fun setupLockSpinner() {
        findViewById<AppCompatSpinner>(R.id.lockSpinner).apply {
            adapter = LockOptionsAdapter(
                this@SettingsActivity,
                R.layout.view_lock_spinner_item
            )
            // The adapter position serves as the LockOptions index both here and in
            // onItemSelected, so the adapter's item order must match those indices.
            setSelection(LockOptions.manager.current().index)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) = LockOptions.manager.select(this@SettingsActivity, position)

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
        }
    }

    fun setupFingerprint() {
        if (BiometricUtils2.isBiometricSupported(this)) {
            findViewById<SwitchCompat>(R.id.switchFingerprint).apply {
                // Checked only when biometrics are available now and the stored preference is on;
                // for example, available but preference off gives an unchecked switch. The value
                // is tracked on every setup.
                isChecked = BiometricUtils2.isBiometricAvailable(this@SettingsActivity) &&
                    SettingsStore.isBiometricUnlockEnabled()
                Tracking.trackFingerprintUnlockEnabled(isChecked)
            }
        } else {
            // Without biometric support the whole fingerprint row is hidden instead of configured.
            findViewById<FrameLayout>(R.id.itemFingerprint).visibility = View.GONE
        }
    }

    fun setupAutofill() {
        val autofillManager = getSystemService(AutofillManager::class.java)
            ?: throw NullPointerException("null cannot be cast to non-null type android.view.autofill.AutofillManager")

        // Without autofill support the row is hidden; with it, the status text is filled at once
        // and refreshed again on each onResume.
        if (autofillManager.isAutofillSupported) {
            updateAutofillStatus()
        } else {
            findViewById<FrameLayout>(R.id.itemAutofill).visibility = View.GONE
        }
    }

    /**
     * Pro toggle status: listen for pro status changes - the breach checks toggle becomes
     * interactable once the pro status is true.
     */
    fun observeProStatus() {
        viewModel.premiumBenefits.apply {
            // Removing earlier observers first keeps a single observer for this activity, since
            // this runs on every onResume.
            removeObservers(this@SettingsActivity)

            observe(this@SettingsActivity, Observer<Boolean?> { isPrivacyPro ->
                if (isPrivacyPro == true) {
                    findViewById<TextView>(R.id.proMessage).visibility = View.GONE
                    findViewById<SwitchCompat>(R.id.switchActivateBreachChecks).apply {
                        isEnabled = true
                        // The listener is attached before isChecked is set, so the assignment
                        // below may call setBreachChecksEnabled; that method compares against the
                        // same stored preference and does nothing then.
                        setOnCheckedChangeListener(BreachChecksSwitchListener(this@SettingsActivity))
                        isChecked = AppPreferences.isBreachChecksEnabled(this@SettingsActivity)
                    }

                    // Same remove-then-observe pattern, so each pro status emission leaves one
                    // BreachChecksObserver.
                    viewModel.breachChecksEnabled.removeObservers(this@SettingsActivity)
                    viewModel.breachChecksEnabled.observe(this@SettingsActivity, BreachChecksObserver(this@SettingsActivity))
                }
            })
        }
    }

    /**
     * Check the current status of Autofill and display it in the UI.
     */
    fun updateAutofillStatus() {
        val autofillManager = getSystemService(AutofillManager::class.java) ?: return

        if (!autofillManager.isAutofillSupported) return

        val enabled = autofillManager.hasEnabledAutofillServices()
        val textRes = when (enabled) {
            true -> R.string.t_account_active
            false -> R.string.t_account_inactive
        }
        findViewById<TextView>(R.id.statusAutofill).setText(textRes)

        // Runs from setupAutofill and from every onResume, so the status is tracked on each run,
        // twice on first launch.
        Tracking.trackAutofillEnabled(enabled)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * Acts only when the requested state differs from the stored preference, so repeated or echoed
     * values are ignored. Switching on shows BreachChecksDialog rather than changing anything;
     * switching off goes straight to onBreachChecksChanged(false).
     */
    fun setBreachChecksEnabled(isChecked: Boolean) {
        val breachChecksEnabled = AppPreferences.isBreachChecksEnabled(this)
        if (isChecked != breachChecksEnabled) {
            // if user wants to change status to true, show the activation dialog first.
            if (isChecked) {
                activateBreachChecksDialog.show(supportFragmentManager, BreachChecksDialog::class.java.simpleName)
            } else {
                onBreachChecksChanged(false)
            }
        }
    }

    /**
     * Informs the viewmodel about the new status of breach checks.
     */
    override fun onBreachChecksChanged(isChecked: Boolean) = viewModel.setBreachChecksEnabled(isChecked)

    fun setupClickListeners() {
        findViewById<FrameLayout>(R.id.itemAutofill).setOnClickListener { view ->
            viewModel.requestAutofillService(this)
        }

        findViewById<SwitchCompat>(R.id.switchFingerprint).setOnCheckedChangeListener { _, isChecked ->
            viewModel.toggleBiometricUnlock(this, isChecked)
        }

        findViewById<SwitchCompat>(R.id.switchPreventScreenshots).setOnCheckedChangeListener { _, isChecked ->
            viewModel.setPreventScreenshots(isChecked)
        }

        findViewById<SwitchCompat>(R.id.switchClearClipboard).setOnCheckedChangeListener { _, isChecked ->
            viewModel.setClipboardAutoClear(isChecked)
        }

        findViewById<FrameLayout>(R.id.itemAbout).setOnClickListener { view ->
            viewModel.openAbout(this)
        }

        findViewById<FrameLayout>(R.id.itemChangeMP).setOnClickListener {
            viewModel.changeMasterPassword(this)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Delegates to onBackPressed so the up button sets the same result and finishes the
        // activity before super runs.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        LockAppCompatActivity.setLaunchingExternal(true)

        // Without a setting change no result is set, so the caller gets the default
        // RESULT_CANCELED; the extra is sent whenever settingChanged is true.
        if (viewModel.settingChanged) {
            setResult(
                Activity.RESULT_OK,
                Intent().apply {
                    putExtra("screenshot_prevention_change_performed", true)
                })
        }
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed to the view model with its request code unfiltered, leaving any
        // matching to the view model.
        viewModel.onActivityResult(requestCode, resultCode, data)
    }
}
