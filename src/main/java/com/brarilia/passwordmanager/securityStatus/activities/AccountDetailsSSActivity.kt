/*
 * Shows the security-status details of one account, chosen by intent extras, and hosts a details
 * fragment and an optional change-password fragment in R.id.container. A view model built from the
 * account id feeds statusLiveData, and each non-null update refreshes accountState and
 * loadedTagNames and reruns the toolbar setup. Delete and remove flows replace the relevant
 * observer with one that shows progress and goes back once the account is gone. onBackPressed and
 * handleBack hide or restore the bottom bar around the change-password fragment, and onPause
 * decides whether the view model must ignore the account.
 */
package com.brarilia.passwordmanager.securityStatus.activities

import app.account.Credential
import app.account.VaultAccount
import accountdetails.AccountActionsHost
import accountdetails.AccountStatusChecker
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.breach.BreachRecord
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.accounts.activities.NewOtherAccountActivity
import com.brarilia.passwordmanager.activities.AccountActionsBottomBarActivity
import com.brarilia.passwordmanager.securityStatus.fragments.ChangePassFragment
import com.brarilia.passwordmanager.securityStatus.fragments.SecurityStatusAccountDetailsFragment
import com.brarilia.passwordmanager.securityStatus.tracking.SecurityStatusTracking
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.ui.BottomBarView
import com.brarilia.passwordmanager.utils.IconUtils
import app.di.AppComponentHolder
import kotlinx.android.synthetic.main.activity_scan_result_detail.*
import prefs.ProgressDialogHelper
import app.securitystatus.AccountSecurityStatus
import app.viewmodel.AccountDetailsViewModelFactory
import app.viewmodel.AccountStatusViewModel

/**
 * Activity for displaying details of a specific identified account
 * Displays account screen or change password fragment
 * Supports theming, password change, and removal of accounts
 */
class AccountDetailsSSActivity : AccountActionsBottomBarActivity(),
    AccountActionsHost {

    private lateinit var viewModel: AccountStatusViewModel
    /**
     * Holds the color last passed to setToolbarBackground, or null before any call. It is handed
     * to ChangePassFragment.
     */
    private var selectedColor: Int? = null
    /**
     * Starts as an empty VaultAccount and is replaced on each non-null status update.
     * getCurrentAccount and the tracking calls read it.
     */
    private var accountState: VaultAccount = VaultAccount()
    /**
     * Copy of tagNames from the last status update. onPause compares it with the account
     * to decide whether to call ignoreAccount.
     */
    private var loadedTagNames: MutableSet<String> = mutableSetOf()
    private val progressHelper = ProgressDialogHelper(this)
    /**
     * Read from the intent in onCreate, or empty when missing. It is passed to both fragments and
     * to the change-password tracking.
     */
    private var listType = ""

    private fun showLoadingProgress() {
        progressHelper.show(getString(R.string.dialog_loading))
    }

    private fun dismissProgress() {
        progressHelper.dismiss()
    }

    /**
     * AccountStatusChecker is started only outside dark mode. Because each status update calls
     * this method, the checker starts again with the newest accountState.
     */
    private fun setupToolbar() {
        if (!IconUtils.isDarkMode(resources))
            AccountStatusChecker(this, accountState, this).start()
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * The translucent-status flag is cleared and the draw-background flag is added because
     * window.statusBarColor has no effect without them.
     */
    private fun applyStatusBarColor(color: Int) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }

    override fun setToolbarColors(color: Int) {
        toolbar.navigationIcon?.setTint(color)
        toolbar.setTitleTextColor(color)
    }

    /**
     * The status bar gets the color after IconUtils.darkenColor with factor 0.9f, while the
     * toolbar gets the color unchanged.
     */
    override fun setToolbarBackground(color: Int) {
        toolbar.setBackgroundColor(color)
        applyStatusBarColor(IconUtils.darkenColor(color, 0.9f))
        selectedColor = color
    }

    override fun getCurrentAccount(): VaultAccount = accountState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_result_detail)

        // Retrieve the ID of the account to display
        val accountId = intent.getStringExtra("extra_account_id") ?: ""
        // Check if the change password flag was passed in the intent
        val showChangePassword = intent.getBooleanExtra("extra_display_change_pass", false)
        listType = intent.getStringExtra("extra_list_type") ?: ""

        // The factory receives the account id, which is empty when the intent has none.
        viewModel = ViewModelProviders.of(
            this,
            AccountDetailsViewModelFactory(accountId)
        )[AccountStatusViewModel::class.java]
        val status = viewModel.statusLiveData
        // Only one observer per owner is kept on this LiveData. deleteAccount later replaces
        // this one, which stops toolbar updates.
        status.removeObservers(this)
        status.observe(this, Observer {
            if (it != null) {
                accountState = it.accountSecurityLevel.account
                loadedTagNames.clear()
                loadedTagNames.addAll(accountState.tagNames)
                setupToolbar()
            }
        })
        setupToolbar()
        AccountStatusChecker(this, accountState, this).start()
        // Fragments are added only on first creation, because after recreation the fragment
        // manager restores the ones it already had.
        if (savedInstanceState == null) {
            showAccountDetailsFragment(accountId)
            setupListeners()
            if (showChangePassword) {
                // The change-password fragment is pushed onto the back stack above the details
                // fragment, so back returns to the details.
                showChangePasswordFragment(accountId)
            }
        }
    }

    /**
     * The fragment is added to the back stack under its tag, which lets onBackPressed find it
     * through entry.name. The bottom bar is hidden until handleBack sees a stack count of 1.
     */
    fun showChangePasswordFragment(accountId: String) {
        SecurityStatusTracking.trackChangePasswordStarted(
            accountState.domain,
            listType
        )
        val changePassFragment = ChangePassFragment.newInstance(accountId, listType, selectedColor)
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, changePassFragment, ChangePassFragment.tag)
            .addToBackStack(ChangePassFragment.tag)
            .commit()
        bottomBar.visibility = View.GONE
    }

    /**
     * The details fragment is not added to the back stack, so it stays as the base screen and
     * reports its actions to this activity.
     */
    fun showAccountDetailsFragment(accountId: String) {
        val fragment = SecurityStatusAccountDetailsFragment.newInstance(accountId, listType)
        fragment.setListener(this)
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, SecurityStatusAccountDetailsFragment.TAG)
            .commit()
    }

    override fun getBottomBar(): BottomBarView {
        return bottomBar
    }

    /**
     * The positive button runs listener. The negative button and a cancel only close the dialog.
     */
    fun showConfirmDialog(messageId: Int, listener: DialogInterface.OnClickListener?) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.common_dialog_warning_title)
        builder.setCancelable(true)
        builder.setMessage(messageId)
        builder.setPositiveButton(getString(R.string.device_manager_permission_action_confirm), listener)
        builder.setNegativeButton(com.lanretro.idsc.api.R.string.cancel, null)
        builder.show()
    }

    fun confirmRemoveAccount(domain: String, username: String) {
        showConfirmDialog(
            R.string.device_manager_permission_action_confirm_message
        ) { _, _ -> removeAccount(domain, username) }
    }

    /**
     * Saves a BreachRecord keyed as domain + "_" + username (for example "a.com" and "bob" give
     * "a.com_bob"), then waits for the entry to leave unknownBreaches.
     */
    fun removeAccount(domain: String, username: String) {
        SecurityStatusTracking.trackDeleteUnknownRecord()
        AppComponentHolder.getSessionComponent().unknownBreachDataRepo.saveRecord(
            BreachRecord(domain + "_" + username), true
        )
        observeAccountRemoval(domain, username)
    }

    private fun deleteAccount() {
        // Capture current record repository data for tracking before state is updated
        val currentAccount = accountState
        showLoadingProgress()

        // Setup observer for the security status to handle post-deletion UI feedback
        val status = viewModel.statusLiveData
        // Replacing the observer stops accountState and toolbar updates. After this, a null status
        // means the account was deleted, which closes the progress dialog and goes back.
        status.removeObservers(this)
        status.observe(this, Observer {
            if (it == null) {
                dismissProgress()
                onBackPressed()
            }
        })

        viewModel.deleteAccount()

        // Track the deletion for analytics
        Tracking.trackCredentialsDeleted(currentAccount.domain)
    }

    private fun confirmDeleteAccount() {
        showConfirmDialog(
            R.string.device_manager_permission_action_other_device_message
        ) { _, _ -> deleteAccount() }
    }

    /**
     * Shows progress, then keeps only entries whose domain and username both match. A null list or
     * no match closes the progress dialog and goes back. While a match remains, the progress
     * dialog stays open.
     */
    fun observeAccountRemoval(domain: String, username: String) {
        showLoadingProgress()
        val unknownBreaches = viewModel.unknownBreaches
        unknownBreaches.removeObservers(this)
        unknownBreaches.observe(this, Observer { info ->
            val item: MutableList<AccountSecurityStatus>? =
                info?.filterTo(mutableListOf()) {
                    it.domain == domain && it.username == username
                }
            if (item.isNullOrEmpty()) {
                dismissProgress()
                onBackPressed()
            }
        })
    }

    /**
     * A count of 1 means the change-password fragment is being popped back to the details, so the
     * bottom bar is shown again. The superclass then handles the back press.
     */
    fun handleBack(stackCount: Int) {
        if (stackCount == 1) {
            bottomBar.visibility = View.VISIBLE
        }
        super.onBackPressed()
    }

    override fun onBackPressed() {
        val stackCount = supportFragmentManager.backStackEntryCount
        if (stackCount == 0) {
            handleBack(stackCount)
            return
        }
        // The top entry's name is the tag given to addToBackStack, so findFragmentByTag can locate
        // the fragment.
        val entry = supportFragmentManager.getBackStackEntryAt(stackCount - 1)
        val fragment = supportFragmentManager.findFragmentByTag(entry.name)
        if (fragment is ChangePassFragment) {
            // Once a new password is set, back is consumed and the fragment's onHostBackPressed runs
            // instead of popping.
            if (fragment.isNewPasswordSet) {
                fragment.onHostBackPressed()
                return
            }
        }
        handleBack(stackCount)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button goes through onBackPressed so that the change-password rule applies to
        // it too. The superclass result is still returned.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For request code 6789 with any result other than cancel, the current account is watched
        // until it leaves unknownBreaches.
        if (requestCode == 6789 && resultCode != Activity.RESULT_CANCELED) {
            observeAccountRemoval(
                accountState.domain,
                accountState.username
            )
        }
    }

    override fun onPause() {
        // Closes any progress dialog whenever the activity pauses, whatever flow opened it.
        dismissProgress()
        // ignoreAccount runs only when the tag names have changed since the last status update.
        // reloadLoginsIfChanged runs on every pause.
        val tagsChanged = loadedTagNames != accountState.tagNames
        if (tagsChanged) {
            viewModel.ignoreAccount()
        }
        viewModel.reloadLoginsIfChanged()
        super.onPause()
    }

    override fun openEditAccount(domain: String, username: String) {
        SecurityStatusTracking.trackAddUnknownAccount()
        NewOtherAccountActivity.start(this, domain, username)
    }

    /**
     * Nothing is removed until the user confirms the dialog.
     */
    override fun onRemoveAccount(domain: String, username: String) {
        confirmRemoveAccount(domain, username)
    }

    override fun onChangePasswordClicked() {
        SecurityStatusTracking.trackChangePasswordAction()
        // Uses the id from accountState, which comes from the most recent status update.
        showChangePasswordFragment(accountState.accountId)
    }

    override fun onDeleteRequested() {
        confirmDeleteAccount()
    }

    /**
     * Gives the host's fragments the view model's history entries.
     */
    override fun getHistoryLiveData(): LiveData<List<Credential>> = viewModel.historyEntries
}
