/*
 * Shows the confirm-your-email screen and lets the user verify, resend the mail or log out to
 * change the address. Button taps go to VerifyAccountViewModel, which reports back through the
 * VerifyNavigator methods this activity implements. Each of those methods moves to the UI thread
 * before touching views. A shared progress dialog is dismissed on pause and by the resend and
 * navigation handlers.
 */
package com.brarilia.passwordmanager.authentication.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.BaseAppCompatActivity
import com.brarilia.passwordmanager.authentication.viewModels.VerifyAccountViewModel
import com.brarilia.passwordmanager.authentication.viewModels.VerifyNavigator
import prefs.ProgressDialogHelper
import util.HtmlUtils

class VerifyAccountActivity : BaseAppCompatActivity(), VerifyNavigator {

    lateinit var viewModel: VerifyAccountViewModel
    /**
     * Built at construction with this activity; only the change action shows it.
     */
    private val loadingDialog = ProgressDialogHelper(this)

    companion object {
        private val TAG = VerifyAccountActivity::class.java.simpleName
        fun start(context: Context) {
            val intent = Intent(context, VerifyAccountActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.verify_account_layout)

        // The navigator must be set before any button can trigger a view model call, since results
        // come back through it.
        viewModel = ViewModelProviders.of(this).get(VerifyAccountViewModel::class.java)
        viewModel.navigator = this
        val mTvSubtitle: TextView = findViewById(R.id.tvSubtitle)
        // A null email becomes an empty string in the subtitle, while the registered-as line keeps
        // its layout text unless an email exists.
        mTvSubtitle.text = HtmlUtils.fromHtml(getString(R.string.wizard_confirm_email_content, viewModel.email
                ?: ""))
        val email = viewModel.email
        if (email != null) {
            val mTvRegisterAs: TextView = findViewById(R.id.tvRegisteredAs)
            mTvRegisterAs.text = getString(R.string.we_ve_sent_confirmation_to, email)
        }
        findViewById<Button>(R.id.btnVerify).setOnClickListener { onVerifyClick(it) }
        findViewById<Button>(R.id.btnResend).setOnClickListener { onResendClick(it) }
        findViewById<TextView>(R.id.tvChange).setOnClickListener { onChangeClick(it) }
    }

    /**
     * Dismissing on pause stops the dialog from outliving the visible screen.
     */
    override fun onPause() {
        super.onPause()
        loadingDialog.dismiss()
    }

    private fun onVerifyClick(view: View) {
        viewModel.verifyAccount()
    }

    private fun onResendClick(view: View) {
        viewModel.resendEmail(this)
    }

    private fun onChangeClick(view: View) {
        loadingDialog.show(getString(R.string.log_out))
        viewModel.logoutRequested()

    }

    override fun showVerifyError() {
        // runOnUiThread lets the view model call these methods from any thread.
        runOnUiThread { showErrorDialog() }
    }

    override fun showResendError() {
        runOnUiThread { showSentToast() }
    }

    /**
     * A recaptcha failure shows the same toast as a failed resend.
     */
    override fun showRecaptchaError() {
        showResendError()
    }

    override fun showResendSuccess() {
        runOnUiThread { onResendSent() }
    }

    override fun navigateToHome() {
        runOnUiThread { openSetupMasterPassword() }
    }

    private fun showErrorDialog() {

        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
        builder.setMessage(R.string.wizard_unverified_account)
        builder.setPositiveButton(getString(R.string.generic_ok), null)
        builder.show()
    }

    private fun showSentToast() {
        loadingDialog.dismiss()
        Toast.makeText(this, R.string.verify_account_email_spammed, Toast.LENGTH_SHORT).show()
    }

    // Blocks resending for a few seconds after a successful send
    private fun onResendSent() {
        loadingDialog.dismiss()
        findViewById<Button>(R.id.btnResend).isEnabled = false
        // Handler() binds to the main looper here because this code runs inside runOnUiThread; the
        // button comes back after 3000 ms.
        Handler().postDelayed({ enableResendButton() }, 3000)
    }

    private fun enableResendButton() {
        findViewById<Button>(R.id.btnResend).isEnabled = true
    }

    private fun openSetupMasterPassword() {
        loadingDialog.dismiss()
        // finish removes this screen, so back does not return to verification.
        LockScreenActivity.startSetupActivity(this, "setup_mp", false, true)
        finish()

    }

}
