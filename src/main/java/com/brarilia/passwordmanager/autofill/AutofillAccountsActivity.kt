/*
 * Lets the user pick a vault account for an autofill request and hands the choice back in one of
 * two ways. createIntentSender wraps a launch intent in a PendingIntent for the autofill
 * framework, and startWithResultReceiver starts the activity directly with a ResultReceiver
 * attached. Both store their data as intent extras, which onCreate reads into fields before it
 * creates or restores the AutofillAccountsFragment that shows the accounts. When the autofill
 * framework is the caller, completeAutofill returns a dataset through setResult. When a receiver
 * was attached, sendAccountResult sends the chosen account id to it, and hasResultReceiver reports
 * which of these cases applies.
 */
package com.brarilia.passwordmanager.autofill

import android.annotation.TargetApi
import android.app.Activity
import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.ResultReceiver
import android.view.View
import android.view.autofill.AutofillManager
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.Toolbar
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.utils.IntentFlags
import app.account.VaultAccount

class AutofillAccountsActivity : LockAppCompatActivity() {
    private val tag: String = AutofillAccountsActivity::class.java.simpleName
    /**
     * Holds views already found by findCachedView, keyed by view id.
     */
    private var viewCache = mutableMapOf<Int, View>()

    /**
     * These lateinit fields are assigned in onCreate; reading them before that throws.
     */
    private lateinit var encryptionKey: String
    private lateinit var requestingDomains: List<String>
    private lateinit var requestingPackageName: String
    private var matchingAccountsCount: Int = 0
    private var requestingSubdomain: String? = null
    private var selectingLoginRunning = false
    private lateinit var accountsFragment: AutofillAccountsFragment

    companion object IntentFactory {
        @TargetApi(Build.VERSION_CODES.O)
        fun createIntentSender(
            context: Context,
            encryptionKey: String,
            requestingDomains: List<String>,
            requestingPackageName: String, matchingAccountsNo: Int, requestingSubdomain: String?
        ): IntentSender {
            // The extra keys here must match the ones onCreate reads. This path also carries the
            // match count and subdomain, which startWithResultReceiver does not set.
            Intent(context, AutofillAccountsActivity::class.java).apply {
                putExtra("EXTRA_ENCRYPTION_KEY", encryptionKey)
                putExtra("extra_requesting_domain", requestingDomains.toTypedArray())
                putExtra("extra_requesting_package", requestingPackageName)
                putExtra("extra_matching_accounts_no", matchingAccountsNo)
                putExtra("extra_requesting_subdomain", requestingSubdomain)
            }.let { intent ->
                return PendingIntent.getActivity(
                    context,
                    5745,
                    intent, IntentFlags.createPendingIntentExtraFlags()
                ).intentSender
            }
        }

        fun startWithResultReceiver(
            context: Context,
            requestingDomains: List<String>,
            requestingPackageName: String,
            resultReceiver: ResultReceiver,
            encryptionKey: String?
        ) {
            // With a null or empty key, nothing is launched and the receiver is never called.
            if (encryptionKey.isNullOrEmpty()) {
                return
            }
            LockAppCompatActivity.launchActivity(
                context,
                Intent(context, AutofillAccountsActivity::class.java).apply {
                    putExtra("extra_requesting_domain", requestingDomains.toTypedArray())
                    putExtra("extra_requesting_package", requestingPackageName)
                    putExtra("EXTRA_ENCRYPTION_KEY", encryptionKey)
                    // CLEAR_TOP together with SINGLE_TOP reuses an instance that is already on top
                    // instead of stacking a new one, and NEW_TASK lets a context that is not an
                    // Activity start this activity.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    // hasResultReceiver tests for this extra, so it is set only on this launch
                    // path.
                    putExtra("extra_result_receiver", resultReceiver)
                }
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131558437)
        findCachedView<Toolbar>(com.brarilia.passwordmanager.R.id.toolbar)!!.title =
            getString(2131887403)
        // Missing extras become empty values rather than nulls. The subdomain is turned into an
        // empty string as well, so the fragment never receives null for it.
        encryptionKey = intent.getStringExtra("EXTRA_ENCRYPTION_KEY").orEmpty()
        requestingDomains = intent.getStringArrayExtra("extra_requesting_domain")?.toList() ?: ArrayList()
        requestingPackageName = intent.getStringExtra("extra_requesting_package").orEmpty()
        matchingAccountsCount = intent.getIntExtra("extra_matching_accounts_no", 0)
        requestingSubdomain = intent.getStringExtra("extra_requesting_subdomain").orEmpty()
        selectingLoginRunning = true
        // After recreation the fragment manager has already re-added the fragment, so the saved
        // instance is fetched under the same key that onSaveInstanceState uses instead of a second
        // one being created.
        if (savedInstanceState != null) {
            accountsFragment = supportFragmentManager.getFragment(
                savedInstanceState,
                AutofillAccountsFragment::class.java.simpleName
            ) as AutofillAccountsFragment
        } else {
            setupAccountsFragment()
        }
        setupToolbar()
    }

    private fun setupAccountsFragment() {
        accountsFragment = AutofillAccountsFragment.newInstance(
            encryptionKey,
            matchingAccountsCount,
            requestingPackageName,
            requestingDomains,
            requestingSubdomain
        )
        supportFragmentManager
            .beginTransaction()
            .replace(
                com.google.android.material.R.id.container,
                accountsFragment,
                AutofillAccountsFragment::class.simpleName
            )
            .commit()
    }

    private fun setupToolbar() {
        setSupportActionBar(findCachedView<Toolbar>(com.brarilia.passwordmanager.R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> findCachedView(id: Int): T? {
        // A cached view is returned directly; otherwise findViewById runs, and only a non-null
        // result is cached, so a failed lookup is retried on the next call.
        return viewCache[id] as? T ?: (findViewById<T>(id))?.also { viewCache[id] = it }
    }

    /**
     * The activity finishes with RESULT_CANCELED and no data intent, so the caller receives no
     * dataset.
     */
    fun cancelAndFinish() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    fun hasResultReceiver(): Boolean {
        return intent.hasExtra("extra_result_receiver")
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun completeAutofill(account: VaultAccount) {
        // On the autofill path, the framework adds the assist structure of the screen being filled
        // to the launch intent; without it there is nothing to fill, so the request is cancelled.
        val structure = intent.getParcelableExtra<AssistStructure>(AutofillManager.EXTRA_ASSIST_STRUCTURE)
        if (structure == null) {
            cancelAndFinish()
            return
        }
        // A structure that yields no form also cancels the request instead of returning an empty
        // dataset.
        val parsedForm = AssistStructureParser(structure).buildForm()
        if (parsedForm == null) {
            cancelAndFinish()
            return
        }
        val dataSet: Parcelable? = parsedForm.buildDataset(account)
        // The dataset is returned inside the launching intent itself, under the key the autofill
        // framework reads for an authentication result.
        intent.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataSet)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun sendAccountResult(account: VaultAccount) {
        // Without a receiver this returns early, and the activity stays open.
        val resultReceiver = intent.getParcelableExtra<ResultReceiver>("extra_result_receiver")
            ?: return

        val resultData = Bundle().apply {
            // Only the account id is sent, so the receiver has to look up the rest of the account
            // itself.
            putString("extra_account_id", account.accountId)
        }

        resultReceiver.send(Activity.RESULT_OK, resultData)
        finish()
    }

    override fun onBackPressed() {
        // The default back handling runs first, and only then are the cancellation tracking and
        // the clearing of the running flag done, for the requesting domains.
        super.onBackPressed()
        trackAutofillCanceled(requestingDomains)
        selectingLoginRunning = false
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation runs the same back handling, including the cancellation tracking, before
        // the default up behaviour.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The fragment is stored under its class name, the key that onCreate uses to restore it
        // after recreation.
        supportFragmentManager.putFragment(
            outState,
            AutofillAccountsFragment::class.java.simpleName,
            accountsFragment
        )
        super.onSaveInstanceState(outState)
    }
}
