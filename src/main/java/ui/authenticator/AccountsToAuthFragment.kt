/*
 * Shows a searchable list of either authenticators or accounts so the user can link one of them to
 * the record passed in through the fragment arguments. newInstance packs those arguments into a
 * Bundle, and onViewCreated reads them back through setUpViewModels, which tells the view model
 * which list to load before the adapter is built and attached to the RecyclerView. While the
 * fragment is started it observes the view model's items and hands them to the adapter, which also
 * receives the search query text. Adapter selections go to the view model, and the view model's
 * AssigneeListener callbacks are forwarded to the host activity when it implements
 * AssigneeCallback.
 */
package ui.authenticator

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.assignee.AssigneeCallback
import app.assignee.AssigneeListener
import com.brarilia.passwordmanager.R.id
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.authenticator.accToAuth.viewModels.AccountsToAuthViewModel
import com.brarilia.passwordmanager.authenticator.accToAuth.viewModels.AuthenticatorViewModel
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.tracking.TrackingEvents
import com.brarilia.passwordmanager.tracking.logEvent
import com.brarilia.passwordmanager.utils.IconUtils
import com.lanretro.idsc.api.R
import ui.accounts.AccToAuthAdapter

/**
 * viewModel and adapter are lateinit and set only in onViewCreated, so onStart and onResume depend
 * on the lifecycle running onViewCreated before them.
 */
class AccountsToAuthFragment : Fragment(), AccToAuthAdapter.SelectionListener, AssigneeListener {
    private lateinit var viewModel: AccountsToAuthViewModel
    private lateinit var sharedViewModel: AuthenticatorViewModel
    private lateinit var adapter: AccToAuthAdapter
    private var searchView: SearchView? = null

    override fun onAccountSelected(assigneeId: String) {
        viewModel.selectAssignee(assigneeId)
    }

    /**
     * Clearing the link also reports null to the host activity, so the activity sees "no assignee"
     * rather than a stale id.
     */
    override fun onNoneSelected() {
        viewModel.removeAssociation()
        (activity as? AssigneeCallback)?.onAssigneeAdded(null)
    }

    override fun onAssigneeAdded(assigneeId: String) {
        (activity as? AssigneeCallback)?.onAssigneeAdded(assigneeId)

        // The tracking context depends on which list is shown: the authenticator list logs
        // PASSWORD, and the account list logs AUTHENTICATOR.
        val context = if (viewModel.isAuthList) {
            Tracking.OccurrenceContext.PASSWORD
        } else {
            Tracking.OccurrenceContext.AUTHENTICATOR
        }
        logEvent(TrackingEvents.authenticatorLinked, mapOf("context" to context.value))
    }

    override fun onAssigneePicked(assigneeId: String) {
        (activity as? AssigneeCallback)?.onAssigneePicked(assigneeId)
    }

    /**
     * Asks for confirmation before reassigning. OK calls assignTo with the new id, and Cancel
     * calls commitPendingSelection on the adapter. Because the dialog is cancelable, dismissing it
     * with back or an outside tap runs neither handler.
     */
    override fun onAssigneeUpdated(assigneeId: String, isAuthenticatorRequired: Boolean) {
        val messageBody = if (isAuthenticatorRequired) {
            R.string.update_authenticator_dialog_body
        } else {
            R.string.update_account_dialog_body
        }

        val dialog = AlertDialog.Builder(requireContext()).apply {
            setTitle(R.string.update_dialog_title)
            setCancelable(true)
            setMessage(messageBody)
            setPositiveButton(getString(R.string.ok)) { _, _ -> viewModel.assignTo(assigneeId) }
            setNegativeButton(R.string.cancel) { _, _ -> adapter.commitPendingSelection() }
        }
        dialog.show()
    }

    private fun setUpViewModels(): AccountsToAuthViewModel {

        // The shared model is scoped to the activity, so other fragments of the same activity get
        // the same instance. The list model is scoped to this fragment.
        sharedViewModel = ViewModelProvider(requireActivity()).get(AuthenticatorViewModel::class.java)
        val viewModel = ViewModelProvider(this).get(AccountsToAuthViewModel::class.java)

        val assigneeId = arguments?.getString("extra_id")
        val username = arguments?.getString("displayed_username_extra")
        val service = arguments?.getString("service_extra")
        val recordId = arguments?.getString("associated_record_id_extra")

        // Bundle.getBoolean returns false for a missing key, so the true fallback applies only
        // when arguments is null. A bundle from newInstance with its default authList=false gives
        // the account list.
        viewModel.isAuthList = arguments?.getBoolean("display_authenticators_list_extra") ?: true
        // getInt likewise returns 0 for a missing key, so colorPrimary is used only when there are
        // no arguments at all.
        val color = arguments?.getInt("toolbar_color") ?: IconUtils.getColorById(requireContext(), R.color.colorPrimary)
        viewModel.highlightColor = color

        if (viewModel.isAuthList) {
            // A null username or service becomes an empty string, while assigneeId and recordId
            // are passed on even when null.
            viewModel.displayAuthenticatorsList(assigneeId, username ?: "", service ?: "", recordId)
        } else {
            viewModel.displayAccountsList(assigneeId, username ?: "", service ?: "", recordId)
        }

        // The listener is attached after the display call and before the model is returned.
        viewModel.listener = this
        return viewModel
    }

    private fun tintSearchIcon(drawable: Drawable?) {
        // A dark highlight colour gets a whiteText icon. Any other colour gets black_87alpha.
        val color = if (IconUtils.isDarkColor(viewModel.highlightColor))
            R.color.whiteText
        else
            R.color.black_87alpha

        // mutate keeps the colour filter from spreading to other drawables that share the same
        // constant state.
        drawable?.mutate()
        drawable?.setColorFilter(ContextCompat.getColor(requireContext(), color), PorterDuff.Mode.SRC_IN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes any items already in the menu, so only the search toolbar menu is shown while
        // this fragment is active.
        menu.clear()
        // The adapter itself is the query listener, so typing in the SearchView filters the list
        // directly.
        inflater.inflate(R.menu.accounts_search_toolbar, menu)
        // Get the search menu action item
        val searchMenuItem = menu.findItem(R.id.accounts_search_action)
        // Get SearchView object
        searchView = searchMenuItem?.actionView as SearchView
        // Add a listener for user input
        searchView!!.setOnQueryTextListener(adapter)

        //TINT SEARCH ICON
        tintSearchIcon(menu.findItem(R.id.accounts_search_action).icon)
    }


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_accounts_to_auth, container, false)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        val title = if (viewModel.isAuthList) {
            activity?.getString(R.string.select_authenticator)
        } else {
            activity?.getString(R.string.select_account)
        }

        // The host must be a LockAppCompatActivity, otherwise the cast throws.
        val actionBar = (activity as LockAppCompatActivity).supportActionBar
        actionBar?.title = title
    }

    override fun onStart() {
        super.onStart()
        // The observer is registered in onStart and removed in onStop, so repeated start/stop
        // cycles never stack duplicate observers. Null emissions are ignored.
        viewModel.itemsLiveData.observe(this, Observer {
            it?.let { adapter.setAccountList(it) }
        })
    }

    override fun onStop() {
        super.onStop()
        viewModel.itemsLiveData.removeObservers(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = setUpViewModels()
        adapter = AccToAuthAdapter(requireContext(), this, viewModel.isAuthList)
        val layoutManager = LinearLayoutManager(requireContext())
        // Both lines look up the same RecyclerView: the first sets a vertical linear layout, the
        // second attaches the adapter.
        requireView().findViewById<RecyclerView>(com.brarilia.passwordmanager.R.id.recyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(com.brarilia.passwordmanager.R.id.recyclerView).adapter = adapter
    }

    companion object {
        val TAG: String = AccountsToAuthFragment::class.java.simpleName

        /**
         * The Bundle keys written here must match the ones read in setUpViewModels. assigneeId may
         * be null, and the other strings default to empty.
         */
        fun newInstance(
                assigneeId: String?,
                authList: Boolean = false,
                service: String = "",
                displayedUsername: String = "",
                associatedRecordId: String = "",
                color: Int): AccountsToAuthFragment {
            val args = Bundle().apply {
                putString("extra_id", assigneeId)
                putBoolean("display_authenticators_list_extra", authList)
                putString("service_extra", service)
                putString("displayed_username_extra", displayedUsername)
                putString("associated_record_id_extra", associatedRecordId)
                putInt("toolbar_color", color)
            }

            return AccountsToAuthFragment().apply { arguments = args }
        }
    }
}
