/*
 * Lets the user pick an authenticator and sends the result either to the Android autofill
 * framework or to an accessibility ResultReceiver. Launches come from buildIntentSender for
 * autofill or from startAccessibilityFill for accessibility. onAuthenticatorPicked checks whether
 * the receiver extra is present to choose the return path. The picker fragment is created on a
 * first launch and restored from saved state after recreation, and this activity is set again as
 * its listener. Back and Up record a cancelled autofill for the requesting domains.
 */
package com.brarilia.passwordmanager.authenticator.activities

import android.annotation.TargetApi
import android.app.Activity
import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.text.TextUtils
import android.view.autofill.AutofillManager
import app.authenticator.model.Authenticator
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.authenticator.fragments.AuthenticatorPickerFragment
import com.brarilia.passwordmanager.autofill.AssistStructureParser
import com.brarilia.passwordmanager.autofill.forms.Form
import com.brarilia.passwordmanager.autofill.forms.OtpForm
import com.brarilia.passwordmanager.autofill.trackAutofillCanceled
import com.brarilia.passwordmanager.utils.IntentFlags
import kotlinx.android.synthetic.main.activity_autofill_otp.*
import totp.TotpEntry

@TargetApi(Build.VERSION_CODES.O)
class AutofillOtpActivity : LockAppCompatActivity(),
    AuthenticatorPickerFragment.AuthenticatorPickListener {

    val className = AutofillOtpActivity::class.java.simpleName
    /**
     * Set in onCreate only when the domains extra exists, otherwise null. It is passed to
     * trackAutofillCanceled on back.
     */
    var requestingDomains: List<String>? = null


    /**
     * Assigned on both branches of onCreate, which onSaveInstanceState relies on when it stores
     * the fragment.
     */
    lateinit var autofillOtpsFragment: AuthenticatorPickerFragment

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Only startAccessibilityFill puts this extra, so its presence marks an accessibility launch.
     */
    private fun hasAccessibilityReceiver(): Boolean =
        intent.hasExtra("extra_accessibility_result_receiver")

    /**
     * Replaces the container with a new picker whose listener is this activity, so picks arrive in
     * onAuthenticatorPicked.
     */
    fun showOtpFragment() {
        val bundle = Bundle().apply {
            val requestingPackage = intent?.extras?.getString("extra_requesting_package")
            if (!TextUtils.isEmpty(requestingPackage)) {
                putString("extra_requesting_package", requestingPackage)
            }
        }



        autofillOtpsFragment = AuthenticatorPickerFragment.newInstance()
        autofillOtpsFragment.listener = this

        supportFragmentManager.beginTransaction()
            .replace(
                R.id.container,
                autofillOtpsFragment,
                AuthenticatorPickerFragment::class.simpleName
            ).commit()
    }

    fun returnAutofillResult(authenticator: TotpEntry<Authenticator>) {
        // The autofill framework adds the assist structure to the intent it launches. Without it
        // there is no form to fill, so the activity cancels.
        val assistStructure: AssistStructure? =
            intent.getParcelableExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE)
        if (assistStructure == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        val parsedForm: Form?
        val parsed = AssistStructureParser(assistStructure).buildForm()
        parsedForm = parsed

        // Only an OTP form can produce a dataset. A null result or any other form type also fails
        // the `is` check and cancels.
        if (parsedForm !is OtpForm) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        val response = parsedForm.buildOtpDataset(authenticator)

        val label = authenticator.secondaryKey
        val msg = "Otp sent for fill: $label: ${authenticator.currentTotp()}"

        // The dataset travels back on the launch intent under the key the autofill framework reads
        // for authentication results.
        intent.putExtra(android.view.autofill.AutofillManager.EXTRA_AUTHENTICATION_RESULT, response)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun returnAccessibilityResult(authenticator: TotpEntry<Authenticator>) {
        // Only the picked authenticator's id is sent here, not a code.
        val accessibilityResultReceiver = intent.getParcelableExtra<ResultReceiver?>(
            "extra_accessibility_result_receiver"
        )

        // If the receiver is missing, no result is sent and the activity stays open.
        if (accessibilityResultReceiver != null) {
            val bundle = Bundle()
            bundle.putString("extra_otp_authenticator_id", authenticator.authenticatorId)
            accessibilityResultReceiver.send(Activity.RESULT_OK, bundle)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_autofill_otp)

        if (intent.hasExtra("extra_requesting_domains")) {
            requestingDomains =
                intent.getStringArrayExtra("extra_requesting_domains")?.toList()
        }

        // Fetches the fragment with the same key that onSaveInstanceState used. The listener is
        // set again because this activity is a new instance.
        if (savedInstanceState != null) {
            autofillOtpsFragment = supportFragmentManager.getFragment(
                savedInstanceState,
                AuthenticatorPickerFragment::class.java.simpleName
            ) as AuthenticatorPickerFragment
            autofillOtpsFragment.listener = this
        } else {
            showOtpFragment()
        }

        setupToolbar()
    }

    /**
     * The key must match the one read back in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        supportFragmentManager.putFragment(
            outState,
            AuthenticatorPickerFragment::class.java.simpleName,
            autofillOtpsFragment
        )
        super.onSaveInstanceState(outState)
    }

    /**
     * Up goes through onBackPressed, so the cancellation is tracked there as well.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onAuthenticatorPicked(authenticator: Authenticator) {
        if (hasAccessibilityReceiver()) {
            returnAccessibilityResult(TotpEntry(authenticator))
        } else {
            returnAutofillResult(TotpEntry(authenticator))
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        trackAutofillCanceled(requestingDomains)
        setLaunchingExternal(false)
    }

    companion object {

        /**
         * The framework launches the returned IntentSender to authenticate a fill, attaching the
         * assist structure that returnAutofillResult reads.
         */
        @TargetApi(Build.VERSION_CODES.O)
        fun buildIntentSender(
            context: Context,
            requestingDomains: List<String>,
            requestingPackageName: String,
            matchingAccountsNo: Int,
            key: String
        ): IntentSender {
            val intent = Intent(context, AutofillOtpActivity::class.java)
            intent.putExtra("extra_requesting_domains", requestingDomains.toTypedArray())
            intent.putExtra("extra_requesting_package", requestingPackageName)
            intent.putExtra("extra_matching_accounts_no", matchingAccountsNo)
            intent.putExtra("extra_key", key)

            val pendingIntent = PendingIntent.getActivity(
                context, 5745, intent,
                IntentFlags.pendingFlags()
            )
            return pendingIntent.intentSender
        }

        fun startAccessibilityFill(
            context: Context,
            requestingDomains: List<String>,
            requestingPackageName: String,
            resultReceiver: ResultReceiver,
            keyEnc: String?
        ) {
            // Without a key nothing is launched and the receiver never gets a result.
            if (keyEnc.isNullOrEmpty()) {
                return
            }
            val intent = Intent(context, AutofillOtpActivity::class.java).apply {
                putExtra("extra_requesting_domains", requestingDomains.toTypedArray())
                putExtra("extra_requesting_package", requestingPackageName)
                putExtra("extra_key", keyEnc)

                // NEW_TASK lets a non-activity context start the activity. SINGLE_TOP together
                // with CLEAR_TOP brings an existing instance to the top instead of stacking a new
                // copy.
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra(
                    "extra_accessibility_result_receiver",
                    resultReceiver
                )
            }

            LockAppCompatActivity.launchActivity(context, intent)
        }
    }
}
