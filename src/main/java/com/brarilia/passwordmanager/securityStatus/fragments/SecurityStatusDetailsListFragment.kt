/*
 * Shows one security-status account list, chosen by the ListType passed to newInstance, with a
 * blur overlay and upgrade banner for users without premium benefits. onCreate builds an
 * AccountIssuesViewModel for that type. onViewCreated sets up an AccountListAdapter and observes
 * two LiveData streams: premiumBenefits toggles the overlay, banner and scrolling, while
 * accountIssues feeds the adapter and moves the blur. Adapter callbacks come back through
 * AccountActionListener to ignore accounts, confirm removals or open details. Back, up and an
 * emptied list all leave through closeDetails, which applies pending view model changes before
 * popping the tab.
 */
package com.brarilia.passwordmanager.securityStatus.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.licensing.LicensingTracking
import com.brarilia.passwordmanager.licensing.activities.ProLandingActivity
import com.brarilia.passwordmanager.main.BaseMainFragment
import com.brarilia.passwordmanager.main.MainActivity
import com.brarilia.passwordmanager.securityStatus.activities.AccountDetailsSSActivity

import app.authenticator.presenter.LifecycleCallbacks
import app.securitystatus.AccountSecurityStatus
import app.viewmodel.AccountIssuesViewModel
import app.viewmodel.ListViewModelFactory
import accountlist.AccountListAdapter

import io.alterac.blurkit.BlurLayout

class SecurityStatusDetailsListFragment : BaseMainFragment(), LifecycleCallbacks,
    AccountListAdapter.AccountActionListener {
    /**
     * Set in onCreate, so it is ready for every later lifecycle callback and adapter callback.
     */
    private lateinit var viewModel: AccountIssuesViewModel
    private lateinit var adapter: AccountListAdapter
    /**
     * Assigned in onViewCreated after the premiumBenefits observer is registered. That observer
     * runs only once the fragment is started, so the field is set by then.
     */
    private lateinit var listLayoutManager: CustomLinearLayoutManager

    private fun initViewModel() {
        // Reads the value stored by newInstance. A missing argument, or one that is not a
        // ListType, throws, so this fragment must be created through newInstance.
        val listType = arguments?.getSerializable(ARG_LIST_TYPE) as? ListType
            ?: throw RuntimeException("No list type found")
        val vmFactory = ListViewModelFactory(listType)
        // Scoping to this fragment keeps the same view model across configuration changes, and the
        // factory hands it the list type.
        viewModel = ViewModelProvider(this, vmFactory).get(AccountIssuesViewModel::class.java)
    }

    private fun updateActionBar() {
        val activity = requireActivity()
        // Only a MainActivity host gets the title and up arrow here, and onStop clears the arrow
        // again.
        if (activity is MainActivity) {
            activity.supportActionBar?.setTitle(viewModel.listType.titleRes)
            activity.setUpArrowShown(true)
        }
    }

    /**
     * Pushes the blur overlay down one row height per account left unblurred. For example, with
     * three such accounts and space_xxlarge at 48 px, the top margin is 144 px. A null set gives
     * zero, so the overlay covers the whole list.
     */
    private fun setupBlurView(accountStatuses: Set<AccountSecurityStatus>?) {
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        val scrollDisplacement = resources.getDimension(R.dimen.space_xxlarge).toInt()
        // Number of accounts shown above the blurred area
        val removedItems = if (viewModel.listType == ListType.IGNORED_ACCOUNTS) {
            // In the ignored list, favourite-marked accounts stay clear; other lists count the
            // accounts in the adapter's selection.
            accountStatuses?.filter { it.account.isMarkedFavorite }?.size ?: 0
        } else {
            accountStatuses?.filter { adapter.selectedAccounts?.contains(it) == true }?.size ?: 0
        }
        params.setMargins(0, removedItems.times(scrollDisplacement), 0, 0)
        requireView().findViewById<BlurLayout>(R.id.blurLayout).layoutParams = params
    }

    /**
     * Confirming dismisses the account in the view model and removes it from the adapter in the
     * same step, so the visible list changes at once. Cancelling or backing out removes nothing.
     */
    fun showRemoveDialog(accountKey: String) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.remove_dialog_title)
        builder.setCancelable(true)
        builder.setMessage(R.string.remove_dialog_message)
        builder.setPositiveButton(
            getString(R.string.remove)
        ) { dialog, _ ->
            viewModel.dismissAccount(accountKey)
            adapter.removeAccount(accountKey)
        }
        builder.setNegativeButton(com.lanretro.idsc.api.R.string.cancel, null)
        builder.show()
    }

    override fun onAccountIgnoreToggled(account: AccountSecurityStatus) {
        viewModel.ignoreAccount(account)
    }

    override fun onAccountAction(accountKey: String) {
        this.showRemoveDialog(accountKey)
    }

    /**
     * Puts the tracking string, not the enum, under the extra_list_type key, so the details screen
     * receives a String there.
     */
    override fun onAccountSelected(accountId: String, tabType: ListType) {
        val intent =
            Intent(requireActivity(), AccountDetailsSSActivity::class.java)
        intent.putExtra("extra_account_id", accountId)
        intent.putExtra("extra_list_type", tabType.trackingValue)
        LockAppCompatActivity.launchActivity(requireContext(), intent)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Must run before onViewCreated and onStart, which both read viewModel.listType.
        initViewModel()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_security_status_details_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Blurring runs only while the fragment is started, and onStop pauses it.
        requireView().findViewById<BlurLayout>(R.id.blurLayout).startBlur()
        updateActionBar()
    }

    override fun onStop() {
        super.onStop()
        val activity = activity
        if (activity != null && activity is MainActivity) {
            activity.setUpArrowShown(false)
        }
        requireView().findViewById<BlurLayout>(R.id.blurLayout).pauseBlur()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created before either observer is registered, because both observers call into the
        // adapter.
        adapter = AccountListAdapter(requireContext(), viewModel.listType)
        adapter.listener = this
        view.findViewById<RecyclerView>(R.id.securityStatusList).adapter = adapter

        // These observers are bound to the fragment rather than its view, so old ones are removed
        // first. Otherwise a recreated view would add a second observer for the same fragment.
        viewModel.premiumBenefits.removeObservers(this)
        viewModel.premiumBenefits.observe(
            this,
            Observer<Boolean> { hasPremiumBenefits ->
                if (hasPremiumBenefits == true) {
                    view.findViewById<BlurLayout>(R.id.blurLayout).pauseBlur()
                    view.findViewById<BlurLayout>(R.id.blurLayout).visibility = View.GONE
                    view.findViewById<View>(R.id.getProBanner).visibility = View.GONE
                } else {
                    view.findViewById<BlurLayout>(R.id.blurLayout).visibility = View.VISIBLE
                    view.findViewById<View>(R.id.getProBanner).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.getProCta).paintFlags =
                        view.findViewById<TextView>(R.id.getProCta).paintFlags or Paint.UNDERLINE_TEXT_FLAG
                }
                // Resends the visible accounts with the premium flag for the new state. Scrolling
                // stays locked unless benefits are granted.
                adapter.setAccountList(hasPremiumBenefits == true, viewModel.getVisibleAccounts())
                listLayoutManager.scrollEnabled = hasPremiumBenefits == true
            }
        )

        view.findViewById<TextView>(R.id.getProCta).setOnClickListener { onGetProClicked(it) }

        // Starts from the current premium value, which is false when none is set yet, until the
        // observer updates it.
        listLayoutManager = CustomLinearLayoutManager(
            viewModel.premiumBenefits.value == true, requireContext()
        )
        view.findViewById<RecyclerView>(R.id.securityStatusList).layoutManager = listLayoutManager

        viewModel.accountIssues.removeObservers(this)
        viewModel.accountIssues.observe(
            this,
            Observer<Set<AccountSecurityStatus>> { accountStatuses ->
                if (accountStatuses.isNullOrEmpty()) {
                    closeDetails()
                } else {
                    adapter.updateAccounts(accountStatuses)
                    // Runs after the adapter update because setupBlurView reads the adapter's
                    // selection.
                    setupBlurView(accountStatuses)
                }

            }
        )

    }

    override fun onHostBackPressed() {
        closeDetails()
    }

    override fun onHostNavigateUp() {
        closeDetails()
    }

    fun closeDetails() {
        // Changes are applied before the tab is popped. With no navigator, they are still applied
        // but the screen stays.
        viewModel.applyChanges()
        navigator?.popTab("SECURITY_STATUS_TAB_STACK")
    }

    private fun onGetProClicked(view: View) {
        LicensingTracking.trackGetProClicked("Security Status")
        ProLandingActivity.start(requireContext())
    }

    /**
     * Layout manager that returns false for canScrollVertically() while scrolling is disabled.
     */
    private class CustomLinearLayoutManager(var scrollEnabled: Boolean, context: Context) :
        LinearLayoutManager(context) {
        /**
         * Both conditions must hold. The flag is a var so the premiumBenefits observer can flip it
         * without replacing the layout manager.
         */
        override fun canScrollVertically(): Boolean = scrollEnabled && super.canScrollVertically()
    }

    companion object {
        val TAG = SecurityStatusDetailsListFragment::class.java.simpleName
        /**
         * Same key text that onAccountSelected uses for its intent extra, but here it holds the
         * ListType enum itself.
         */
        private const val ARG_LIST_TYPE = "extra_list_type"

        fun newInstance(type: ListType): SecurityStatusDetailsListFragment {
            val args = Bundle()
            // Enums are Serializable, so this round-trips through the Bundle, and initViewModel
            // casts it back.
            args.putSerializable(ARG_LIST_TYPE, type)
            return SecurityStatusDetailsListFragment().apply {
                arguments = args
            }
        }
    }

}
