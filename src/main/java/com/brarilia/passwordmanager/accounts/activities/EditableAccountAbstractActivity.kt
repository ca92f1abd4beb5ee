/*
 * Provides a base editor for linking a two-factor authenticator to an account by swapping
 * fragments into the content container: QR scan, link account, or the account-to-authenticator
 * list. `replaceFragment` hides the main form and bottom bars and pushes a back-stack entry.
 * `onAccountLinked`, `onAssigneeAdded` and a back press on the last entry bring the form back.
 * `edit` chooses which fragment opens. A linked authenticator reaches the view through a LiveData
 * observer that binds once and then unregisters. Subclasses supply the toolbar title.
 */
package com.brarilia.passwordmanager.accounts.activities

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import app.account.VaultAccount
import app.assignee.AssigneeCallback
import app.authenticator.model.Authenticator2
import ui.authenticator.AccountsToAuthFragment
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.authenticator.fragments.LinkAccountFragment
import com.brarilia.passwordmanager.authenticator.fragments.NewAuthenticatorScanQrFragment
import com.brarilia.passwordmanager.authenticator.views.EditAuthenticatorView
import com.brarilia.passwordmanager.utils.IconUtils
import kotlinx.android.synthetic.main.activity_edit_account.*

abstract class EditableAccountAbstractActivity : AccountBaseActivity(),
    EditAuthenticatorView.AuthenticatorNavigator,
    NewAuthenticatorScanQrFragment.ScanResultListener,
    AssigneeCallback {

    // Lazy, so one instance serves every open during this activity's lifetime; its arguments are
    // replaced on each open.
    val newAuthenticatorScanQrFragment: NewAuthenticatorScanQrFragment by lazy {
        NewAuthenticatorScanQrFragment()
    }
    val newAuthenticatorFragment: LinkAccountFragment by lazy {
        LinkAccountFragment()
    }

    override fun onManualEntryRequested() {
        showAccountsToAuthFragment()
    }

    override fun onRetryScan() {
        showAuthenticatorFragment()
    }

    // The drawables are mutated before tinting, so the tint changes only this toolbar's copies and
    // not the drawable state shared from the resource cache.
    fun tintToolbarIcons(color: Int) {
        toolbar.navigationIcon?.mutate()
        toolbar.navigationIcon?.setTint(color)
        toolbar.menu?.findItem(R.id.action_done)?.icon?.mutate()
        toolbar.menu?.findItem(R.id.action_done)?.icon?.setTint(color)
        toolbar.setTitleTextColor(color)
    }


    // Popping with a null name and the inclusive flag clears the whole back stack. A null id skips
    // binding, but the form and bars are still restored.
    override fun onAccountLinked(authenticatorId: String?) {
        authenticatorId?.let { observeAuthenticator(it) }
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        restoreBottomBars()
        hideKeyboard()
        content.visibility = View.VISIBLE
    }

    // The arguments are attached before the transaction commits, so the fragment receives the
    // domain of the account being edited.
    fun showAuthenticatorFragment() {
        val authFragmentBundle = Bundle().apply {
            putBoolean("extra_handle_toolbar_clicks", true)
            putInt("extra_menu_id", R.menu.menu_save_account)
            putInt("extra_toolbar_color", R.color.link_auth_main_color)
            putString("extra_requesting_domain", account.domain)
        }
        newAuthenticatorFragment.arguments = authFragmentBundle
        replaceFragment(newAuthenticatorFragment, LinkAccountFragment.TAG)
    }

    // In dark mode this returns early, so the view model's primary color, the status bar, the
    // backgrounds and the icon tints all stay unchanged.
    open fun applyToolbarColor(color: Int) {
        if (IconUtils.isDarkMode(resources)) {
            return
        }
        accountViewModel.setPrimaryColor(color)
        setStatusBarColor(IconUtils.adjustColor(color, 0.9f))
        val appBar = findViewById<View>(R.id.appBarLayout)
        toolbar.background = ColorDrawable(color)
        appBar.background = ColorDrawable(color)
        // Light backgrounds get the dark tint, dark backgrounds the light one
        tintToolbarIcons(
            if (IconUtils.isColorLight(color)) IconUtils.getColorById(this, 2131099901)
            else IconUtils.getColorById(this, 2131099789)
        )
    }

    // Builds the same argument set as `showAuthenticatorFragment`, except that it sets the
    // assignment flag instead of the toolbar-click flag.
    fun showAuthenticatorScanQr() {
        val authFragmentBundle = Bundle().apply {
            putBoolean("is_open_for_assignment_extra", true)
            putInt("extra_menu_id", R.menu.menu_save_account)
            putInt("extra_toolbar_color", R.color.link_auth_main_color)
            putString("extra_requesting_domain", account.domain)
        }
        newAuthenticatorScanQrFragment.arguments = authFragmentBundle
        replaceFragment(newAuthenticatorScanQrFragment, LinkAccountFragment.TAG)
    }


    lateinit var accountsToAuthFragment: AccountsToAuthFragment
    // The sheet title falls back to the label when the domain is empty: domain "" with label
    // "Bank" gives "Bank". A new account passes a null id instead of its generated one.
    fun showAccountsToAuthFragment() {
        hideKeyboard()
        val account = this.account
        val assignSheetTitle =
            account.domain.takeIf { it.isNotEmpty() } ?: account.label

        val accountId = if (accountViewModel.isNewAccount()) {
            null
        } else {
            account.accountId
        }

        val username = account.secondaryKey
        accountsToAuthFragment = AccountsToAuthFragment.newInstance(
            accountId, true, assignSheetTitle, username, color = accountViewModel.getPrimaryColor()
        )
        replaceFragment(accountsToAuthFragment, AccountsToAuthFragment.TAG)
    }

    lateinit var authenticatorObserver: Observer<HashMap<String, Authenticator2>>
    // The observer runs on every emission of the authenticator map. Once the id resolves, it binds
    // and removes itself, so later map changes do not rebind.
    fun observeAuthenticator(authenticatorId: String) {
        authenticatorObserver = Observer {
            accountViewModel.getAuthenticatorById(authenticatorId)?.let { authenticator ->
                bindAuthenticator(authenticator)
                accountViewModel.getAuthenticatorsLiveData().removeObserver(authenticatorObserver)
            }
        }
        accountViewModel.getAuthenticatorsLiveData().observe(this, authenticatorObserver)
    }

    // The view shows whatever the view model reports as selected after the selection, not the
    // argument directly.
    fun bindAuthenticator(authenticator: Authenticator2) {
        accountViewModel.selectAuthenticator(authenticator)
        editAuthenticatorView.setAuthenticator(accountViewModel.getSelectedAuthenticator())
    }

    fun openAccountsToAuth() {
        showAccountsToAuthFragment()
    }

    fun showScanQrFragment() {
        hideKeyboard()
        showAuthenticatorScanQr()
    }

    // Unlike `onAccountLinked`, this marks the result saved and closes the whole activity.
    override fun onAssigneeAdded(authenticatorId: String?) {
        bindAuthenticatorById(authenticatorId)
        setResultSaved()
        restoreBottomBars()
        finish()
    }

    fun restoreBottomBars() {
        setBottomBarsVisibility(View.VISIBLE)
        setToolbarTitle()
    }

    abstract fun setToolbarTitle()

    fun setBottomBarsVisibility(visibility: Int) {
        bottomTagSheet.visibility = visibility
        bottomBar.visibility = visibility
    }

    override fun edit() {
        // With an authenticator selected the account list always opens; otherwise
        // hasUnlinkedMatchingAuthenticators decides between the list and the QR scan.
        if (getSelectedAuthenticator() != null) {
            openAccountsToAuth()
        } else {
            val account = this.account
            if (accountViewModel.hasUnlinkedMatchingAuthenticators(account)) {
                openAccountsToAuth()
            } else {
                showScanQrFragment()
            }
        }
    }

    // Each call adds a back-stack entry under the tag. The hidden form and bars are restored by
    // `onBackPressed` at one entry, or by `onAccountLinked`.
    fun replaceFragment(newFragment: Fragment, tag: String) {
        content.visibility = View.GONE

        supportFragmentManager.beginTransaction().replace(R.id.contentFragment, newFragment, tag)
            .addToBackStack(tag)
            .commit()
        setBottomBarsVisibility(View.GONE)
    }

    // A null id clears the view, and a found authenticator is shown as a new `Authenticator2`
    // built from the stored one. An id with no stored match leaves the view as it was.
    fun bindAuthenticatorById(authenticatorId: String?) {
        if (authenticatorId == null) {
            editAuthenticatorView.setAuthenticator(null)
        } else {
            val storedAuthenticator = accountViewModel.getAuthenticatorById(authenticatorId)
            val authenticator = storedAuthenticator?.let { Authenticator2(it) }

            if (authenticator != null) {
                editAuthenticatorView.setAuthenticator(authenticator)
            }
        }
    }

    override fun onBackPressed() {
        // With exactly one entry, this press removes the last fragment, so the form and bars come
        // back before super pops it.
        if (supportFragmentManager.backStackEntryCount ==1) {
            content.visibility = View.VISIBLE
            restoreBottomBars()
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registers this activity as the view's navigator before the first bind.
        editAuthenticatorView.setNavigator(this)

        editAuthenticatorView?.setAuthenticator(getSelectedAuthenticator())
    }

}
