/*
 * Shows vault accounts for an autofill request, lets the user pick one and hands it to the hosting
 * AutofillAccountsActivity. newInstance packs the request (package, domains, subdomain, matching
 * count and a string for the accounts view model) into arguments. onViewCreated reads them before
 * setupViews builds the adapter, and the menu's search view is wired to that adapter in whichever
 * of the two callbacks runs last. Account LiveData feeds the adapter, while tag records are
 * combined with the current accounts to update filter options. A click selects directly when a
 * requesting domain matches the account or the requester is a known browser; otherwise a dialog
 * asks first.
 */
package com.brarilia.passwordmanager.autofill

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import accountviewmodel.AccountActionsViewModel
import accountviewmodel.BaseNavigator
import app.account.VaultAccount
import app.net.DomainMapper
import app.tags.Tag
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.autofill.adapter.DomainClickListener
import com.brarilia.passwordmanager.autofill.adapter.MatchAccountsAdapter
import com.brarilia.passwordmanager.main.BaseMainFragment
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.utils.DateHelper
import com.brarilia.passwordmanager.utils.PackageFilters
import recordfilter.RecordListViewModel
import java.util.HashMap

class AutofillAccountsFragment : BaseMainFragment(), DomainClickListener, BaseNavigator {

    private lateinit var accountsViewModel: AccountActionsViewModel
    private lateinit var tagsViewModel: RecordListViewModel
    private lateinit var requestingPackage: String
    private lateinit var requestingDomains: List<String>
    private lateinit var adapter: MatchAccountsAdapter
    /**
     * Only forwarded to the tracking calls; stays 0 when no arguments were set.
     */
    private var matchingAccountsNo = 0
    /**
     * Null when the request carried no subdomain; passed through unchanged to tracking.
     */
    private var requestingSubdomain: String? = null

    /**
     * Kept so setupViews can attach the adapter when the menu was created before the views.
     */
    private var searchView: SearchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this the fragment's onCreateOptionsMenu is not called and no search view exists.
        setHasOptionsMenu(true)

        // Both view models are scoped to the fragment, so they outlive its view and survive view
        // recreation.
        accountsViewModel = ViewModelProvider(this).get(AccountActionsViewModel::class.java)
        tagsViewModel = ViewModelProvider(this).get(RecordListViewModel::class.java)
    }

    //region Options menu
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.menu_main, menu)

        val menuItem = menu.findItem(R.id.search_action)
        val searchView = menuItem?.actionView as SearchView
        // Relies on adapter, which setupViews assigns during onViewCreated; otherwise setupViews sets it.
        if (this::adapter.isInitialized) searchView.setOnQueryTextListener(adapter)

        this.searchView = searchView
    }
    //endregion

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_autofill_accounts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments are expected to come from newInstance; without them requestingPackage and
        // requestingDomains stay uninitialized and setupViews fails when it reads them.
        arguments?.let {
            // The !! throws if the string is absent from the arguments.
            accountsViewModel.setLastMessage(it.getString("ARGUMENTS_ENCRYPTION_KEY")!!)
            matchingAccountsNo = it.getInt("ARGUMENTS_MATCHING_ACCOUNTS_NO")
            requestingPackage = it.getString("ARGUMENTS_REQUESTING_PACKAGE") ?: ""
            // With no domains, the lookup in onAccountClick never matches, so every pick from a
            // non-browser app asks for confirmation.
            requestingDomains = it.getStringArray("ARGUMENTS_REQUESTING_DOMAINS")?.toList() ?: ArrayList<String>()
            requestingSubdomain = it.getString("ARGUMENTS_REQUESTING_SUBDOMAIN")
        }
        setupViews(view)

        // Observers are bound to the view lifecycle, so they stop once the view is destroyed.
        accountsViewModel.getAccountsLiveData().observe(viewLifecycleOwner, Observer {
            updateMatchingAccounts(it)
        })

        // updateTags reads the current account map, which may still be null at this point.
        tagsViewModel.records.observe(viewLifecycleOwner, Observer {
            updateTags(it)
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onAccountClick(account: VaultAccount) {
        val domain = account.domain

        // if the origin domain is different than the requesting app domains and it is not a browser
        if (requestingDomains.find { isSameOrSubdomain(it, domain) } == null && !PackageFilters.isKnownBrowser(requestingPackage)) {
            showConfirmDialog(requireActivity(), account)
            return
        }
        selectAccount(account)
    }

    /**
     * The leading dot in the suffix keeps "badexample.com" from matching "example.com". An empty
     * domain returns false early, since "." as a suffix or equality with an empty requesting
     * string would otherwise match.
     */
    private fun isSameOrSubdomain(requesting: String, domain: String): Boolean {
        if (domain.isEmpty()) return false
        return requesting.equals(domain, ignoreCase = true) ||
            requesting.endsWith(".$domain", ignoreCase = true)
    }

    override fun onTagsChanged(tags: Collection<Tag>) {
        // adapter must already be assigned by setupViews before this is called.
        adapter.applyFilterOptions(tags)
    }

    override fun onDomainClick(domain: String) {

    }

    //region Confirm the autofill
    private fun onAccountConfirmed(account: VaultAccount, dialog: DialogInterface, which: Int) {
        // Tracking and the package-to-domain mapping are skipped when the package is empty or no
        // domains were requested.
        if (requestingPackage.isNotEmpty() && requestingDomains.isNotEmpty()) {
            trackAutofillNotMatchingAccount(
                requireContext(),
                account.domain,
                requestingDomains,
                requestingPackage,
                requestingSubdomain,
                matchingAccountsNo,
                account.isFlagged
            )
            // Links the requesting package to the chosen account's domain in DomainMapper.
            DomainMapper.addMapping(requestingPackage, account.domain)
        }
        selectAccount(account)
    }

    private fun onAccountDeclined(account: VaultAccount, dialog: DialogInterface, which: Int) {
        // Declining still fills the account; it only skips tracking and the mapping.
        selectAccount(account)
    }

    private fun updateMatchingAccounts(accounts: HashMap<String, VaultAccount>?) {
        adapter.updateAccountsList(accounts)
    }

    private fun updateTags(tagsMap: Map<String, Tag>?) {
        val accounts = accountsViewModel.getAccountsLiveData().value
        // Passes null values when accounts have not loaded yet.
        tagsViewModel.updateFilterOptions(this, tagsMap, accounts?.values, RecordType.ACCOUNT)
    }

    private fun showConfirmDialog(activity: Activity, account: VaultAccount) {
        // The requesting package name is substituted into the resource's format string.
        val message = String.format(getString(R.string.complete_action_account), requestingPackage)

        val builder = AlertDialog.Builder(activity)
        // Dismissing by back or outside touch calls neither handler, so no account is selected.
        builder.setCancelable(true)
        builder.setMessage(message)
        builder.setPositiveButton(activity.getString(R.string.confirm)) { dialog, which ->
            onAccountConfirmed(account, dialog, which)
        }
        builder.setNegativeButton(R.string.no) { dialog, which ->
            onAccountDeclined(account, dialog, which)
        }

        builder.show()
    }
    //endregion

    private fun selectAccount(account: VaultAccount) {
        // The cast throws if the fragment is hosted by any other activity.
        val activity = requireActivity() as AutofillAccountsActivity

        // With no arguments the whole selection, including saving and sending, is skipped.
        arguments?.let {
            // The last-used time is stamped and saved before the result leaves the activity.
            account.lastUsedTime = DateHelper.currentTimestampGmt()
            accountsViewModel.saveAccount(account)

            trackAutofillUsed(
                requireContext(),
                account.domain,
                requestingDomains,
                requestingPackage,
                requestingSubdomain,
                matchingAccountsNo,
                account.isFlagged
            )

            // A result receiver takes precedence; only without one is autofill completed directly.
            if (activity.hasResultReceiver()) {
                activity.sendAccountResult(account)
            } else {
                activity.completeAutofill(account)
            }
        }
    }

    private fun setupViews(view: View) {
        val activity = requireActivity()

        // The adapter receives the requesting domains and package for its own matching.
        adapter = MatchAccountsAdapter(activity, this, requestingDomains, requestingPackage)
        adapter.setEmptyView(view.findViewById(R.id.emptyStateLinearLayout))

        val autofillRecyclerView = view.findViewById<RecyclerView>(R.id.accountsRecyclerView)
        autofillRecyclerView.adapter = adapter

        // Covers the case where onCreateOptionsMenu ran first and the search view already exists.
        searchView?.setOnQueryTextListener(adapter)

        // the switch stays hidden whether or not the requester is a known browser
        view.findViewById<LinearLayout>(R.id.autofillSwitch).apply {
            visibility = if (PackageFilters.isKnownBrowser(requestingPackage))
                View.GONE
            else
                View.GONE
        }
    }

    companion object {
        /**
         * Builds the fragment with every value onViewCreated reads; the keys must match those used
         * there.
         */
        fun newInstance(
            encryptionKey: String, matchingAccountsNo: Int,
            requestingPackageName: String, requestingDomains: List<String>, requestingSubdomain: String?
        ): AutofillAccountsFragment {
            val fragment = AutofillAccountsFragment()

            val bundle = Bundle()
            bundle.putString("ARGUMENTS_ENCRYPTION_KEY", encryptionKey)
            bundle.putInt("ARGUMENTS_MATCHING_ACCOUNTS_NO", matchingAccountsNo)
            bundle.putString("ARGUMENTS_REQUESTING_PACKAGE", requestingPackageName)

            // The list is stored as a string array and turned back into a list in onViewCreated.
            val domainStringArray = requestingDomains.toTypedArray()
            bundle.putStringArray("ARGUMENTS_REQUESTING_DOMAINS", domainStringArray)
            bundle.putString("ARGUMENTS_REQUESTING_SUBDOMAIN", requestingSubdomain)

            fragment.arguments = bundle

            return fragment
        }
    }
}
