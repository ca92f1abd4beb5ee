/*
 * Runs a screen that walks the user through changing one account's password: it shows the current
 * password, lets the user generate and copy a new one, and asks them to confirm the change.
 * newInstance packs the arguments, onCreate turns them into an AccountViewModel, and onViewCreated
 * binds the views from that model. The fragment registers itself as the model's listener, so
 * onPasswordSkipped, onPasswordSaved and confirmPasswordChanged run as callbacks from it. A
 * generated password comes back through onActivityResult, and host back or up navigation is routed
 * into a leave-confirmation dialog.
 */
package com.brarilia.passwordmanager.securityStatus.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.authenticator.presenter.LifecycleCallbacks
import app.securitystatus.AccountSecurityStatus
import app.viewmodel.AccountViewModel
import app.viewmodel.AccountViewModelFactory
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.accounts.activities.GeneratePasswordActivity
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.securityStatus.tracking.SecurityStatusTracking
import com.brarilia.passwordmanager.securityStatus.ui.ActionableTextView
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.utils.IconUtils
import com.brarilia.passwordmanager.utils.UrlLauncher
import kotlinx.android.synthetic.main.security_status_fragment_change_pass.*
import prefs.ProgressDialogHelper
import util.HtmlUtils

/**
 * The two interfaces let both the view model and the host activity call back into this fragment.
 */
class ChangePassFragment : Fragment(), AccountViewModel.PasswordEditListener, LifecycleCallbacks {

    /**
     * Created in onCreate and dismissed in onPause, so a pending wait dialog does not outlive the
     * visible screen.
     */
    private lateinit var progressDialog: ProgressDialogHelper

    /**
     * Assigned only in initViewModel, so reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: AccountViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        progressDialog = ProgressDialogHelper(requireContext())
        // This must finish before bindViews in onViewCreated, which reads viewModel.account
        // straight away.
        initViewModel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.security_status_fragment_change_pass, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        (requireActivity() as AppCompatActivity).supportActionBar?.title =
            requireActivity().getString(R.string.change_pass_action)
    }

    override fun onPause() {
        super.onPause()

        progressDialog.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Get newly generated password and show it to the user
        if (requestCode == REQUEST_GENERATE_PASSWORD && data != null) {
            // If the extras bundle or the "new password" key is missing, neither the model nor the
            // displayed text changes.
            data.extras?.getString("new password")?.also {
                viewModel.decryptedPassword = it
                atvCopyNewPass.text = it
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPasswordSkipped() {
        // Notify user about skipped password change
        AlertDialog.Builder(requireContext())
            .apply {
                setTitle(R.string.warning)
                setCancelable(true)
                setMessage(R.string.confirmation_password_skipped)
                setPositiveButton(R.string.ok, null)
                show()
            }
    }

    override fun onPasswordSaved(password: String) {
        // Wait for new password to be stored
        progressDialog.show(getString(R.string.progress_wait_moment))

        val liveData = viewModel.accountsLiveData
        // Clearing earlier observers first means that saving again does not stack several
        // observers, each of which could trigger onBackPressed.
        liveData.removeObservers(this)
        // The screen closes once the account disappears from the map (a null map counts as absent)
        // or its stored password equals the saved one. For example, if "abc" was saved but the map
        // still holds "xyz", nothing happens and the wait dialog stays up; a later emission
        // holding "abc" closes the screen.
        liveData.observe(this, Observer { accounts: Map<String, AccountSecurityStatus>? ->
            val status: AccountSecurityStatus? = accounts?.get(viewModel.account.accountId)
            if (status != null) {
                if (status.password == password) {
                    requireActivity().onBackPressed()
                }
            } else {
                requireActivity().onBackPressed()
            }
        })
    }

    override fun confirmPasswordChanged() {
        AlertDialog.Builder(requireContext())
            .apply {
                setTitle(R.string.password_restore_dialog_title)
                setCancelable(true)
                setMessage(R.string.password_restore_dialog_body)
                // Only the positive answer saves; the negative answer just records a
                // change-password error for this domain and category.
                setPositiveButton(R.string.password_restore_dialog_positive) { _, _ ->
                    viewModel.saveNewPassword()
                }
                setNegativeButton(R.string.password_restore_dialog_negative) { _, _ ->
                    SecurityStatusTracking.trackChangePasswordError(viewModel.account.domain, viewModel.securityStatusCategory)
                }
                show()
            }
    }

    override fun onHostNavigateUp() {
        // Up navigation gets the same leave confirmation as the back button.
        onHostBackPressed()
    }

    override fun onHostBackPressed() {
        showLeaveDialog()
    }

    private fun initViewModel() {
        val bundle = arguments
        // The security-level id is required; without it the fragment throws during onCreate.
        if (bundle != null && bundle.getString("account_security_lvl_id") != null) {
            val accountSecLevelId: String = bundle.getString("account_security_lvl_id")!!
            // If the caller passed no toolbar colour, the account-list background colour is used.
            val color: Int = if (bundle.containsKey("toolbar_color")) {
                bundle.getInt("toolbar_color")
            } else {
                IconUtils.getColorById(requireContext(), R.color.bg_account_list)
            }

            // A missing category becomes an empty string rather than null.
            val category = bundle.getString("security_status_category") ?: ""

            // Scoping to this fragment returns the existing model after a configuration change,
            // and the factory is used only when none exists yet. The listener is reassigned on
            // each onCreate, so callbacks reach the current fragment instance.
            val viewModelFactory = AccountViewModelFactory(accountSecLevelId, color)
            viewModel =
                ViewModelProvider(this, viewModelFactory).get(AccountViewModel::class.java)
            viewModel.listener = this
            viewModel.securityStatusCategory = category
        } else {
            throw RuntimeException("No account security level id sent by intent")
        }
    }

    private fun bindViews() {
        val account = viewModel.account

        // When there is no domain, the account key is shown instead and the go-to-website action
        // is hidden, so no URL is opened.
        if (account.domain.isEmpty()) {
            atvGotoWebsite.text = account.key
            atvGotoWebsite.setGotoWebsiteVisibility(View.GONE)
        } else {
            atvGotoWebsite.text = account.domain
            atvGotoWebsite.clickListener = (object : ActionableTextView.ClickListener {
                override fun onGotoWebsite() {
                    SecurityStatusTracking.trackCredentialsUsed(
                        account.domain,
                        viewModel.securityStatusCategory,
                        Tracking.CredentialsUsedActions.OPEN_WEBSITE,
                        account.isFlagged
                    )
                    val context = requireContext()
                    // The URL is derived from the whole account, not just the domain text shown
                    // above.
                    val siteUrl = UrlLauncher.getAccountUrl(account)
                    UrlLauncher.openUrl(context, siteUrl)
                }
            })
        }

        // Set previous password from account
        atvCopyOldPass.text = account.password
        atvCopyOldPass.clickListener = (object : ActionableTextView.ClickListener {
            override fun onCopy() {
                // Calling super keeps the view's default copy behaviour; tracking is added after
                // it.
                super.onCopy()
                SecurityStatusTracking.trackCredentialsUsed(
                    account.domain,
                    viewModel.securityStatusCategory,
                    Tracking.CredentialsUsedActions.COPY_PASSWORD,
                    account.isFlagged
                )
            }
        })

        // Display newly generated password
        val newPassword = viewModel.decryptedPassword
        // After view recreation this shows the password kept in the model, including one generated
        // earlier.
        atvCopyNewPass.text = newPassword

        atvCopyNewPass.clickListener = (object : ActionableTextView.ClickListener {
            override fun onGeneratePassword() {
                SecurityStatusTracking.trackGeneratePassword(account.domain, viewModel.securityStatusCategory)
                startGeneratePasswordActivity()
            }

            override fun onCopy() {
                SecurityStatusTracking.trackCredentialsUsed(
                    account.domain, viewModel.securityStatusCategory,
                    Tracking.CredentialsUsedActions.COPY_NEW_PASSWORD, account.isFlagged
                )
                // Copying the new password also saves it, and the model's listener callbacks
                // follow from that.
                viewModel.savePassword()
            }
        })

        copyNewPasswordTitle.text =
            HtmlUtils.fromHtml(getString(R.string.copy_new_password_title))
        copyOldPassTitle.text = HtmlUtils.fromHtml(getString(R.string.copy_old_password_title))
        afterChangeInstructions.text =
            HtmlUtils.fromHtml(getString(R.string.security_status_after_password_change_instructions))

        // Confirmation from this button goes through the view model, which may call
        // confirmPasswordChanged.
        btnIChangedMyPass.setOnClickListener { viewModel.trackSecurityStatus() }
    }

    private fun showLeaveDialog() {
        AlertDialog.Builder(requireContext())
            .apply {
                setTitle(R.string.attention)
                setCancelable(true)
                setMessage(R.string.confirmation_leaving_without_changing_password)
                setPositiveButton(R.string.leave) { _, _ ->
                    AppPreferences.setStoreChangePassword(requireContext(), null)
                    requireActivity().supportFragmentManager.popBackStack()
                }
                setNegativeButton(R.string.cancel, null)
                show()
            }
    }

    /**
     * The result is delivered to onActivityResult under REQUEST_GENERATE_PASSWORD.
     */
    fun startGeneratePasswordActivity() {
        LockAppCompatActivity.launchFragmentForResult(
            this,
            Intent(requireContext(), GeneratePasswordActivity::class.java),
            REQUEST_GENERATE_PASSWORD
        )
    }

    companion object {
        private val TAG = "SecurityStatusChangePassFragment"
        val tag: String
            get() {
                return TAG
            }
        /**
         * Request code that onActivityResult matches to recognise the generator's result.
         */
        private const val REQUEST_GENERATE_PASSWORD = 0x1994

        /**
         * A null toolbarColor leaves the key out, so initViewModel falls back to the default
         * colour.
         */
        fun newInstance(
            accountSecurityLvlId: String,
            securityStatusCategory: String, toolbarColor: Int?
        ): ChangePassFragment {
            val bundle = Bundle()
            bundle.putString("account_security_lvl_id", accountSecurityLvlId)
            bundle.putString("security_status_category", securityStatusCategory)
            if (toolbarColor != null) {
                bundle.putInt("toolbar_color", toolbarColor)
            }
            val fragment = ChangePassFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Reads the model directly, so it throws if accessed before onCreate.
     */
    val isNewPasswordSet: Boolean
        get() = viewModel.isPasswordChanged
}
