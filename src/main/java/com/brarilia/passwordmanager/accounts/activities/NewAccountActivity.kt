/*
 * Creates a new vault account on top of the editable base. It prefills the most used username and
 * adds a password-generator action. Saving validates the inputs, reads them into the account,
 * stamps the creation time and asks the view model to save. It then waits on the accounts LiveData
 * until the new account's id appears. At that point it either shows saved-and-finish for shared
 * content, or opens the account details and finishes with `RESULT_SAVED`. Back presses discard
 * edits, and the launchers create the intent with a fresh account id.
 */
package com.brarilia.passwordmanager.accounts.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import app.account.VaultAccount
import app.rateme.RateMeManager
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.data.dataRepos.DomainMappingRepo
import com.brarilia.passwordmanager.services.UserStatsWorker
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.tracking.TrackingEvents
import com.brarilia.passwordmanager.tracking.logEvent
import com.brarilia.passwordmanager.ui.textView.SupportedActions
import com.brarilia.passwordmanager.utils.DateHelper
import com.brarilia.passwordmanager.utils.IconUtils
import kotlinx.android.synthetic.main.activity_edit_account.*

open class
NewAccountActivity : EditableAccountAbstractActivity() {
    // The generated password comes back through `onActivityResult` under
    // `REQUEST_CODE_ATTACHMENT`.
    private fun openPasswordGenerator() {
        val intent = Intent(this, GeneratePasswordActivity::class.java)
        startActivityForResultSafely(intent, REQUEST_CODE_ATTACHMENT)
    }

    override fun isEditableMode(): Boolean = true

    override fun setToolbarTitle() {
        toolbar.setTitle(R.string.add_new_account)
    }

    // Unlike the base `onAssigneeAdded`, this keeps the activity open. It marks the result saved,
    // clears every fragment, logs the link in the password context and returns to the form.
    override fun onAssigneePicked(authenticatorId: String) {
        observeAuthenticator(authenticatorId)
        setResultSaved()
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        logEvent(
            TrackingEvents.authenticatorLinked, mapOf(
                Pair("context", Tracking.OccurrenceContext.PASSWORD.value)
            )
        )
        restoreBottomBars()
        content.visibility = View.VISIBLE
    }

    // Compared case-insensitively with the username field at save time, to report whether the
    // prefill was kept.
    lateinit var defaultUsername: String

    override fun getLayoutResId() = R.layout.activity_edit_account

    override fun initViews() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun getScrollView(): ScrollView = findViewById(androidx.biometric.R.id.content)

    fun openAccountDetails() {
        val intent = Intent(this, AccountDetailsActivity::class.java)
        intent.putExtra("extra_account_id", account.accountId)
        intent.putExtra("is_new_account", true)
        startActivitySafely(intent)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result that carries a "new password" string fills the field and sets the
        // flag; anything else changes nothing.
        if (requestCode == REQUEST_CODE_ATTACHMENT && resultCode == Activity.RESULT_OK) {
            val generatedPassword = data?.extras?.getString("new password")
            generatedPassword?.let {
                tetPassword?.text = it
                account.updateFlag(true)
            }
        }
    }

    // Edits are cleared on every back press, including one that only pops an authenticator
    // fragment.
    override fun onBackPressed() {
        accountViewModel.clearEdits()

        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // `orEmpty` turns a missing username into "", so the later comparison never sees null.
        defaultUsername = UserStatsWorker.getMostUsedUsername(this).orEmpty()
        tetUsername?.text = defaultUsername

        tetPassword?.configureSecondAction(SupportedActions.OTHER, R.drawable.ic_passkey_16dp) {
            openPasswordGenerator()
        }
        bottomBar.setDeleteEnable(false)
        bottomBar.setHistoryVisibility(View.GONE)
        // `isNewAccount` reads this, so `showAccountsToAuthFragment` passes a null account id.
        accountViewModel.setNewAccount(true)

        // Created here but registered only by `saveAccount`. It reacts only once the map holds
        // this account's id, then removes itself so the finish path runs once.
        changesSavedObserver = Observer { accounts ->
            if (accounts?.containsKey(account.accountId) == true) {
                accountViewModel.getAccountsLiveData().removeObserver(changesSavedObserver)

                progressBar.visibility = View.GONE
                val intent = this.intent
                if (hasSharedContent(intent)) {
                    showSavedAndFinish(this)
                } else {
                    openAccountDetails()

                    val data = Intent().apply {
                        putExtra(
                            "extra_account_id",
                            account.accountId
                        )
                    }

                    setResult(RESULT_SAVED, data)
                    LockAppCompatActivity.setLaunchingExternal(true)
                    finish()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_save_account, menu)
        applyToolbarColor(IconUtils.getColorById(this, R.color.white))
        return super.onCreateOptionsMenu(menu)
    }

    lateinit var changesSavedObserver: Observer<HashMap<String, VaultAccount>>

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Done triggers a save only while the link fragment is not visible; otherwise the item
        // goes to the default handling.
        return if (!newAuthenticatorFragment.isVisible && item.itemId == R.id.action_done) {
            saveAccount()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    // Returns without effect when validation fails. An `IllegalArgumentException` from any of
    // these steps is caught and ignored, so the save just stops.
    fun saveAccount() {
        try {
            if (validateInputs()) {
                val currentTime = DateHelper.currentTimestampGmt()
                readAccountFromInputs()
                account.setCreatedAt(currentTime)

                accountViewModel.saveAccount()

                Tracking.trackCredentialsSavedBasic(
                    Tracking.OccurrenceContext.PWM,
                    defaultUsername.equals(tetUsername?.text, true),
                    account.value.length,
                    account.isFlagged
                )

                // Observing starts only after the save call, and the progress bar stays until the
                // observer sees the saved account.
                accountViewModel.getAccountsLiveData().observe(this, changesSavedObserver)
                RateMeManager.incrementDelightfulActions()

                progressBar.visibility = View.VISIBLE
                // Queued with the edited account's domain, after the save has been requested.
                DomainMappingRepo.enqueueDomainCheck(
                    this.applicationContext,
                    accountViewModel.editedAccount.domain
                )

            }
        } catch (e: IllegalArgumentException) {
            /*no-op*/
        }
    }

    companion object Launcher{
        val TAG3 = NewAccountActivity::class.simpleName
        /**
         * Attachments are added only when non-null, copied into the `ArrayList` that the extra
         * requires. The plain text is put even when null, and a fresh `VaultAccount` supplies the
         * id.
         */
        fun start(fragment: Fragment, context: Context, requestCode: Int,
                  attachmentUris: List<Uri>?, plainText: String?
        ) {
            val intent = Intent(context, NewAccountActivity::class.java)
            attachmentUris?.let {
                intent.putParcelableArrayListExtra("EXTRA_ATTACHMENTS_URI_LIST", ArrayList(attachmentUris))
            }
            intent.putExtra("EXTRA_ATTACHMENTS_PLAIN_TEXT", plainText)
            intent.putExtra("extra_account_id", VaultAccount().accountId)

            LockAppCompatActivity.launchFragmentForResult(fragment, intent, requestCode)
        }

        fun startForResult(caller: Any, requestCode: Int) {
            // Launches with a newly constructed `VaultAccount`, through the base launcher.
            AccountBaseActivity.launchForResult(caller, VaultAccount(), requestCode, NewAccountActivity::class.java)
        }
    }


}
