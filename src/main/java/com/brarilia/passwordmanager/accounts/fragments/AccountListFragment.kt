/*
 * Lists the user's vault accounts in the main menu as a read-only list. Card callbacks such as
 * click, copy, favourite and delete go to accountsViewModel or open AccountDetailsActivity, and
 * the floating button starts NewAccountActivity. Swipe-to-refresh calls reloadAccounts, and sync
 * results come back as EventBus events while the fragment is started; they stop the spinner and
 * report errors. onResume clears the data-changed mark, and onPause reloads only if something
 * changed while the fragment was visible. The view cache is emptied in onDestroyView because the
 * view hierarchy is rebuilt.
 */
package com.brarilia.passwordmanager.accounts.fragments

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.accounts.activities.AccountBaseActivity
import com.brarilia.passwordmanager.accounts.activities.AccountDetailsActivity
import com.brarilia.passwordmanager.accounts.activities.NewAccountActivity
import com.brarilia.passwordmanager.events.SyncDataResultsEvent
import com.brarilia.passwordmanager.main.MainActivity
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.tracking.logEvent
import com.brarilia.passwordmanager.utils.setThrottledClickListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import de.greenrobot.event.EventBus

import org.jetbrains.anko.runOnUiThread

import app.account.VaultAccount
import accountviewmodel.MessageNavigator
import analytics.AnalyticsTracker
import listener.ChangeListener
import listener.NoteEventListener
import app.authenticator.presenter.LifecycleCallbacks
import app.tags.Tag

class AccountListFragment : AccountsFragment(), NoteEventListener,
        MessageNavigator, LifecycleCallbacks{
    override fun allowsEditing(): Boolean = false

    private var snackbar : Snackbar? = null

    /**
     * EventBus delivers this on the main thread. A connection error and other non-null errors get
     * different messages, and a null errorType shows none. The spinner stops whenever the fragment
     * is visible.
     */
    fun onEventMainThread(event: SyncDataResultsEvent) {
        if (isVisible) {
            if (event.errorType != null && event.errorType == SyncDataResultsEvent.ErrorType.CONNECTION_ERROR) {
                showErrorToast(R.string.ftue_no_connection)
            } else if (event.errorType != null) {
                showErrorToast(R.string.network_err)
            }
            (getCachedView(R.id.accountsSwipeRefresh) as SwipeRefreshLayout).isRefreshing = false
        }
    }

    /**
     * The attached check is repeated inside the block because runOnUiThread may run it later,
     * after the fragment has been detached.
     */
    private fun showErrorToast(@StringRes textRes: Int) {
        if (isAdded && context != null) {
            context?.let {
                it.runOnUiThread {
                    if (isAdded && this@AccountListFragment.context != null) {
                        (getCachedView(R.id.accountsSwipeRefresh) as SwipeRefreshLayout).isRefreshing = false
                        Toast.makeText(this@AccountListFragment.context, getString(textRes), Toast.LENGTH_LONG).show()
                        setFabVisible(false)
                    }
                }
            }
        }
    }

    private fun onRefreshRequested() {
        accountsViewModel.reloadAccounts()
    }

    /**
     * Showing the empty-state layout also dismisses any open snackbar; hiding it leaves the
     * snackbar alone.
     */
    override fun setFtuVisible(visible: Boolean) {
        (getCachedView(R.id.ftuAddPass) as LinearLayout).visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) snackbar?.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        accountsViewModel.apply {
            // The message comes from the "extra_key" argument set by newInstance.
            setLastMessage(arguments?.get("extra_key") as String)
            setNavigator(this@AccountListFragment)
        }
        logEvent(Tracking.credentialsListDisplay, mapOf("context" to "mainMenu"))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override var accountActionListener: ChangeListener? = this

    override fun showMessage(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    override fun onPause() {
        // Accounts changed by list actions are reloaded before the fragment leaves the foreground.
        accountsViewModel.reloadAccountsIfChanged()
        snackbar?.dismiss()
        (getCachedView(R.id.accountsSwipeRefresh) as SwipeRefreshLayout).isRefreshing = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (isAdded && context != null){
            // Clearing the mark here means the reload in onPause covers only changes made while
            // the fragment was visible.
            accountsViewModel.resetDataChanged()
            requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration lasts from onStart to onStop, so sync events are handled only while the
        // fragment is started.
        EventBus.getDefault().register(this)
        updateActionBarTitle()
    }

    override fun onStop() {
        super.onStop()
        val activity = requireActivity()
        if (activity is MainActivity) {
            // This hides the up arrow that updateActionBarTitle shows in onStart.
            activity.setUpArrowShown(false)
        }
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (getCachedView(R.id.accountsSwipeRefresh) as SwipeRefreshLayout).setOnRefreshListener { onRefreshRequested() }
        setFabVisible(true)
        (getCachedView(R.id.fab) as FloatingActionButton).let {
            // The click is tracked first; a result from the new account screen comes back under
            // REQUEST_CODE_EDIT.
            it.setThrottledClickListener {
                AnalyticsTracker.getInstance().track(Tracking.credentialsAdd)
                NewAccountActivity.startForResult(this@AccountListFragment, AccountBaseActivity.REQUEST_CODE_EDIT)
            }
        }
    }

    /**
     * Actions when a card item is pressed
     */
    override fun onAccountClick(account: VaultAccount) {
        AccountBaseActivity.launchForResult(this, account, AccountBaseActivity.REQUEST_CODE_EDIT, AccountDetailsActivity::class.java)
    }

    override fun onOpenInBrowser(account: VaultAccount) {
        accountsViewModel.openAccountUrl(requireContext(), account)
    }

    override fun onDeleteConfirmed(account: VaultAccount) {
        // A count of 1 before the delete means the list is about to become empty, so the empty
        // state is shown straight away.
        if (adapter.itemCount == 1){
            setFtuVisible(true)
        }
        accountsViewModel.deleteAccount(account)

    }

    override fun onCopyUsername(account: VaultAccount) {
        accountsViewModel.copyUsername(requireContext(), account)
    }

    override fun onCopyPassword(account: VaultAccount) {
        accountsViewModel.copyPassword(requireContext(), account)
    }

    override fun onToggleFavorite(account: VaultAccount) {
        accountsViewModel.toggleFavorite(requireContext(), account)
    }

    override fun onHostNavigateUp() {
        onHostBackPressed()
    }

    override fun onHostBackPressed() {
        // With no navigator this does nothing.
        navigator?.popTab("MY_DATA_TAB_STACK")
    }

    private fun updateActionBarTitle() {
        val activity = requireActivity()
        if (activity is MainActivity) {
            val actionBar = activity.supportActionBar
            actionBar?.setTitle(R.string.menu_accounts_referenced)
            activity.apply {
                setUpArrowShown(true)
            }
        }
    }

    override fun onTagsChanged(tags: Collection<Tag>) {
        // The adapter narrows the visible cards to the given tags.
        adapter.applyFilterOptions(tags)
    }


    /**
     * The lookup goes through the fragment's root view, so it returns null before the view exists;
     * null results are not cached.
     */
    fun getCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = getView()?.findViewById(id)
            if (view != null)
                viewCache[id] = view
        }
        return view
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    companion object Companion {

        val TAG : String = AccountListFragment::class.java.simpleName

        /**
         * The key becomes the "extra_key" argument that onCreate passes to setLastMessage.
         */
        fun newInstance(key: String): AccountListFragment {
            val args = Bundle()
            args.putString("extra_key", key)

            return AccountListFragment().also {
                it.arguments = args
            }
        }

    }

}
