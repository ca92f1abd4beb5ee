/*
 * Shows the stored authenticators in a searchable, pull-to-refresh list and delegates all data
 * work to NewAuthenticatorViewModel. The view model is created in onCreateView, the adapter and
 * click wiring in onViewCreated, and LiveData observers, EventBus registration and a fresh
 * MinuteTimer in onStart, all undone in onStop. Authenticator map updates go to the adapter and
 * decide the empty state. Account updates only trigger another account load. Timer ticks and
 * finishes drive the progress view and adapter redraws, and sync results stop the refresh spinner
 * and may show an error toast.
 */
package com.brarilia.passwordmanager.authenticator.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import app.account.VaultAccount
import app.authenticator.viewmodel.NewAuthenticatorViewModel
import app.authenticator.presenter.LifecycleCallbacks
import app.authenticator.viewmodel.Refreshable
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.authenticator.dialogs.AuthFtuType
import com.brarilia.passwordmanager.events.SyncDataResultsEvent
import com.brarilia.passwordmanager.main.BaseMainFragment
import com.brarilia.passwordmanager.tracking.TrackingEvents
import com.brarilia.passwordmanager.tracking.logEvent
import com.brarilia.passwordmanager.utils.MinuteTimer
import com.brarilia.passwordmanager.utils.TickListener

import app.authenticator.model.Authenticator2
import authenticators.AuthenticatorActionListener
import authenticators.AuthenticatorsAdapter
import app.authenticator.model.AuthenticatorData

import de.greenrobot.event.EventBus
import kotlinx.android.synthetic.main.fragment_authenticator_list_new.*
import org.jetbrains.anko.runOnUiThread

import util.HtmlUtils

/**
 * Besides being a fragment, it acts as the view model's refresh listener, the adapter's action
 * listener and the timer's tick listener, so those objects call back into the overrides below.
 */
open class AuthenticatorsListFragment : BaseMainFragment(), LifecycleCallbacks, AuthenticatorActionListener, TickListener,
    Refreshable {
    companion object {
        val TAG: String = AuthenticatorsListFragment::class.java.simpleName
    }
    /**
     * Created in onCreateView, so every later lifecycle method can use it.
     */
    private lateinit var viewModel: NewAuthenticatorViewModel
    /**
     * Assigned in onViewCreated; onCreateOptionsMenu also uses it, so it must exist by the time
     * the menu is created.
     */
    private lateinit var adapter: AuthenticatorsAdapter
    private var searchView: SearchView? = null
    /**
     * Replaced by a new timer on every onStart and stopped in onStop.
     */
    private lateinit var otpCountDown: MinuteTimer

    override fun onHostBackPressed() {
        // Clears the whole back stack instead of popping a single entry.
        navigator?.clearBackStack()
    }

    override fun onHostNavigateUp() {
        navigator?.navigateUp()
    }

    override fun scrollToPositionDelayed(position: Int) {
        // Posts to the RecyclerView, so the scroll runs on the UI thread 200 ms later, after which
        // authenticatorId is cleared.
        authRecyclerView.postDelayed({ scrollToPosition(position) }, 200)
    }

    override fun refresh() {
        // Simulates a click on the add button. That only reaches onAddButtonClick when
        // updateFtuState(true) attached the listener; otherwise no listener of this fragment runs.
        btnAddNew.performClick()
    }


    /**
     * Called by the timer when it finishes. The work is posted to the UI thread and skipped if the
     * activity is gone or finishing.
     */
    override fun onFinish() {
        activity?.let {
            if (!it.isFinishing) {
                it.runOnUiThread {
                    refreshAdapterAndProgress()
                }
            }
        }
    }

    override fun getLinkedAccount(authenticator: Authenticator2): VaultAccount? {
       return  viewModel.findAccount(authenticator)
    }

    override fun onAutofillAuthenticatorClick(authenticator: Authenticator2) {
        copyAuthenticatorCode(authenticator)
    }

    override fun copyAuthenticatorCode(authenticator: Authenticator2){
        // requireContext throws if the fragment is not attached.
        val  context : Context = requireContext()
        viewModel.copyAuthenticatorCode(context, authenticator)
    }


    /**
     * A null map leaves the adapter's items unchanged but still shows the empty state. The local
     * list only copies the values to test whether there are none; for example, an empty map hides
     * the list and shows emptyAuthListView.
     */
    private fun updateList(authenticatorStateHash: HashMap<String, Authenticator2>?) {
        var authenticators = ArrayList<Authenticator2>()
        if (authenticatorStateHash != null) {
            authenticators.addAll(authenticatorStateHash.values)
            adapter.setItems(authenticatorStateHash.values, viewModel.authenticatorId)
        }
        updateEmptyState(authenticators.isNullOrEmpty())
    }


    /**
     * The received accounts map is ignored; any change just asks the view model to reload
     * accounts.
     */
    private fun onCodesUpdated(accountsState: HashMap<String, VaultAccount>?) {
        viewModel.loadAccounts()
    }

    private fun onRefresh() {
        viewModel.refreshAuthenticators()
    }

    private fun onAddAuthClick(activity: AppCompatActivity, v: View) {
        viewModel.showFtu(activity.supportFragmentManager, AuthFtuType.ADD_FTU)
        logEvent(TrackingEvents.authenticatorFtuClick)
    }

    private fun onWhatIs2FAClick(activity: AppCompatActivity, v: View) {
        viewModel.showFtu(activity.supportFragmentManager, AuthFtuType.WHAT_IS_2FA)
        logEvent(TrackingEvents.authenticatorWhatIsIt)
    }

    private fun onAddButtonClick(v: View) {
        viewModel.requestCameraScan(this)
    }

    private fun initViewModel() {
        // Scoped to this fragment, so the same view model instance is returned while the
        // fragment's ViewModelStore lives.
        viewModel = ViewModelProviders.of(this).get(NewAuthenticatorViewModel::class.java)
        // Missing arguments or a missing key both yield false.
        viewModel.shownForAutofill = arguments?.getBoolean("shown_for_autofill", false) ?: false
        viewModel.refreshListener = this
    }


    private fun refreshAdapterAndProgress() {
        adapter.notifyDataSetChanged()
        progressView.animateProgress()
    }

    private fun scrollToPosition(position: Int) {
        authRecyclerView.smoothScrollToPosition(position)
        // Clearing the id after scrolling means the next updateList passes null to the adapter
        // unless a new id is set.
        viewModel.authenticatorId = null
    }

    override fun onAuthenticatorClick(authenticator: Authenticator2) {
        viewModel.openEditAuthenticator(this, authenticator)
    }

    fun updateEmptyState(isEmpty: Boolean) {
        // Empty hides both the list and the progress view and shows the empty view. A non-empty
        // list does the reverse.
        swipeRefreshLayout.visibility = if (isEmpty) View.GONE else View.VISIBLE
        emptyAuthListView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        progressView.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    override fun onTick(millis: Long) {
        // Ticks can arrive after the activity is gone, so they are dropped then.
        if (activity == null || activity?.isFinishing == true) return
        progressView.animateProgress(millis)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Tells the navigator that this fragment is a tab root once its activity exists.
        navigator?.onTabRootFragmentCreated()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewModel.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu is called.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.authenticators_items_ui, menu)
        val menuItem = menu.findItem(R.id.searchView);
        // The cast is not nullable, so the menu resource must provide a SearchView action view for
        // this item or this line throws.
        searchView = menuItem?.actionView as SearchView
        // Also set in onViewCreated. Whichever of the two runs last with both objects present
        // connects the search text to the adapter.
        searchView?.setOnQueryTextListener(adapter)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        initViewModel()
        return inflater.inflate(2131558549, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Called by EventBus on the main thread for each SyncDataResultsEvent while registered between
     * onStart and onStop. A connection error and any other non-null error show different messages;
     * a null errorType shows none. In every visible case the refresh spinner stops.
     */
    fun onEventMainThread(event: SyncDataResultsEvent) {
        if (isVisible) {
            when {
                event.errorType == SyncDataResultsEvent.ErrorType.CONNECTION_ERROR -> displayCognitoErrorMessage(2131887058)
                event.errorType != null -> displayCognitoErrorMessage(2131886791)
            }
            swipeRefreshLayout.isRefreshing = false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // scanner permission request
        if (requestCode == NewAuthenticatorViewModel.REQ_CODE_EDIT_AUTHENTICATOR) {
            viewModel.startScanner(this)
        }
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)

        // Observers are added on each start and removed in onStop, so restarts do not stack
        // duplicate observers.
        viewModel.authenticatorsLiveData
            .observe(this, androidx.lifecycle.Observer<HashMap<String, Authenticator2>> { t ->
                updateList(t)
            })

        viewModel.accountsLiveData
            .observe(this, androidx.lifecycle.Observer<HashMap<String, VaultAccount>> {
                    t -> onCodesUpdated(t)
            })

        // The timer reports to this fragment through onTick and onFinish.
        otpCountDown = MinuteTimer().also {
            it.start(this)
        }
    }

    override fun onStop() {
        super.onStop()
        // The timer is stopped first, so it does not tick into the progress view once the fragment
        // is stopped.
        otpCountDown.stop()
        viewModel.authenticatorsLiveData.removeObservers(this)
        viewModel.accountsLiveData.removeObservers(this)
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity() as AppCompatActivity

        activity.supportActionBar?.setTitle(2131886425)

        // The autofill flag is read from the view model, which initViewModel has already set from
        // the arguments.
        adapter = AuthenticatorsAdapter(activity, viewModel.shownForAutofill)
        adapter.setActionListener(this)
        searchView?.setOnQueryTextListener(adapter)
        authRecyclerView.layoutManager = LinearLayoutManager(activity)
        authRecyclerView.adapter = adapter

        // A pull only asks the view model to refresh; the spinner is stopped later when the sync
        // result event arrives.
        swipeRefreshLayout.setOnRefreshListener { onRefresh() }

        // FTU links and the add button are wired only when the view model's shownForAutofill flag
        // is false, meaning shown_for_autofill was not set.
        updateFtuState(!viewModel.shownForAutofill)
    }

    fun updateFtuState(showFtu: Boolean) {
        val activity = requireActivity() as AppCompatActivity
        if (showFtu) {
            authMessage.text = HtmlUtils.formatHtml(getString(2131886423))
            ftuAddAuth.setOnClickListener { v -> onAddAuthClick(activity, v) }
            ftuWhatIs2FA.setOnClickListener { v -> onWhatIs2FAClick(activity, v) }
            btnAddNew.setOnClickListener { v -> onAddButtonClick(v) }
        } else {
            // Only the add link and the add button are hidden; ftuWhatIs2FA keeps its current
            // visibility and gets no listener.
            ftuAddAuth.visibility = View.GONE
            btnAddNew.hide()
        }
    }

    fun displayCognitoErrorMessage(resId: Int) {
        // The check is repeated inside the block because that block may run later, when the
        // fragment could already be detached.
        if (isAdded && context != null) {
            context?.let {
                it.runOnUiThread {
                    if (isAdded && context != null) {
                        swipeRefreshLayout.isRefreshing = false
                        Toast.makeText(context, it.getString(resId), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
