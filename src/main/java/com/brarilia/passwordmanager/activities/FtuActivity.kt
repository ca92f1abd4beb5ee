/*
 * Runs the first-time screen that invites the user to turn on this app's autofill service. It is
 * launched for result with an encryption key extra and sends the user to the system autofill
 * settings. On return and on each resume it checks AutofillManager and swaps the activate button
 * for a confirmation text; the result callback also stores the outcome in AppPreferences and
 * records tracking events. Close finishes with RESULT_OK, while both choices of the not-now dialog
 * finish with RESULT_CANCELED, and one of them also turns this screen off in preferences.
 */
package com.brarilia.passwordmanager.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.autofill.AutofillManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.autofill.trackAutofillActivated
import com.brarilia.passwordmanager.autofill.trackFtuAppsClicked
import com.brarilia.passwordmanager.autofill.trackFtuCloseClicked
import com.brarilia.passwordmanager.autofill.trackFtuNotNowClicked
import com.brarilia.passwordmanager.autofill.trackFtuShown
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.utils.AutofillSetupHelper
import com.brarilia.passwordmanager.utils.makeBold
import com.bumptech.glide.Glide

class FtuActivity : LockAppCompatActivity() {

    companion object {
        const val alternateRequestCode = 8500
        private const val autofillRequestCode = 8574

        fun start(activity: Activity, secureKey: String, requestCode: Int) {
            PManagerApplication.setInBackground(true)
            val intent = Intent(activity, FtuActivity::class.java)
            intent.apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // The key travels under extra_key, and onCreate throws if that extra is absent.
                putExtra("extra_key", secureKey)
            }
            LockAppCompatActivity.launchActivityForResult(activity, intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ftu)
        // A launch without extra_key fails at once with a RuntimeException, while a null intent
        // skips the check.
        intent?.let { if (!it.hasExtra("extra_key")) {
            throw RuntimeException("The encryption key was not passed to the activity") } }
        findViewById<TextView>(R.id.tvTitle).text = makeBold(getString(R.string.ftu_title))
        findViewById<TextView>(R.id.tvGreat).text = makeBold(getString(R.string.autofill_ftu_great))
        findViewById<Button>(R.id.btnActivateAutofill).apply {
            visibility = View.VISIBLE
            setOnClickListener { requestAutofillService() }
        }
        findViewById<TextView>(R.id.btnNotNow).setOnClickListener { showExitDialog() }
        findViewById<TextView>(R.id.tvClose).setOnClickListener {
            trackFtuCloseClicked()
            setResult(RESULT_OK)
            finish()
        }
        trackFtuShown()
        Glide.with(this).load(R.raw.ftu_animation).into(findViewById<ImageView>(R.id.ivAnimation))
    }

    fun requestAutofillService() {
        trackFtuAppsClicked()
        // The package URI asks system settings to offer this app as the autofill service, and the
        // answer returns under autofillRequestCode.
        Intent(
            Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE,
            Uri.parse("package:$packageName")
        ).apply { startActivityForResultSafely(this, autofillRequestCode) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == autofillRequestCode) {
            val manager = getSystemService(AutofillManager::class.java)
            // Autofill counts as enabled only when the manager exists, autofill is on and this app
            // holds the enabled service; otherwise the preference is cleared and a toast is shown.
            if (manager != null && manager.isEnabled && manager.hasEnabledAutofillServices()) {
                AppPreferences.setAutofillOn(this, true)
                findViewById<Button>(R.id.btnActivateAutofill).visibility = View.GONE
                findViewById<TextView>(R.id.tvAutofill).visibility = View.VISIBLE
                trackAutofillActivated()
                Tracking.trackAutofillEnabled(true)
            } else {
                AppPreferences.setAutofillOn(this, false)
                Toast.makeText(this, getString(R.string.autofill_not_enabled), Toast.LENGTH_SHORT).show()
            }
        }
        // Checked for every request code, not only the autofill one, so any result that arrives
        // while autofill is on reveals the congratulation group.
        if (AutofillSetupHelper.isAutofillEnabled(this)) {
            showCongratulation()
        }
    }

    fun showCongratulation() {
        findViewById<Group>(R.id.groupCongratulation).visibility = View.VISIBLE
    }

    /**
     * Repeats the manager check on each resume so the button hides even without a result callback,
     * but preferences and tracking are left to onActivityResult.
     */
    override fun onResume() {
        super.onResume()
        val manager = getSystemService(AutofillManager::class.java)
        if (manager != null && manager.isEnabled && manager.hasEnabledAutofillServices()) {
            findViewById<Button>(R.id.btnActivateAutofill).visibility = View.GONE
            findViewById<TextView>(R.id.tvAutofill).visibility = View.VISIBLE
        }
    }

    fun showExitDialog() {
        trackFtuNotNowClicked()
        // Both buttons finish with RESULT_CANCELED, and only the negative one also stores in
        // AppPreferences that the autofill first-time screen is disabled.
        AlertDialog.Builder(this)
            .setTitle(R.string.autofill_dialog_title)
            .setNegativeButton(R.string.autofill_dialog_yes) { _, _ ->
                AppPreferences.setAutofillFtuDisabled(this, true)
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            .setPositiveButton(R.string.main_action_setup) { _, _ ->
                setResult(Activity.RESULT_CANCELED)
                finish()
            }.show()
    }
}
