/*
 * Shows the account list in a RecyclerView, with a search action in the options menu. Accounts
 * from AccountActionsViewModel replace the adapter's list and toggle the first-use panel and the
 * refresh spinner. Changes in the session's files repository redraw the rows of affected accounts,
 * and tag records feed the filter options. The menu and the view are created separately, so the
 * search view and the adapter can be ready in either order; setupRecyclerView and setSearchView
 * each wire them together when the other already exists.
 */
package com.brarilia.passwordmanager.accounts.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import accountviewmodel.AccountActionsViewModel
import app.di.AppComponentHolder
import app.tags.TagsCallback
import app.vault2.VaultItem
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.accounts.adapters.BasicAccountsAdapter
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.models.fileModels.VaultFileEntities
import com.google.android.material.floatingactionbutton.FloatingActionButton
import recordfilter.RecordListViewModel

open class AccountsFragment : BaseAccountsFragment() {
    private val filesLiveData = AppComponentHolder.getSessionComponent().filesDataRepo.recordsLiveData
    /**
     * Account ids refreshed on the previous files change. They are refreshed again on the next
     * change, so rows whose ids dropped out get redrawn once more.
     */
    private val updatedAccountIds = mutableListOf<String>()
    lateinit var layoutManager: LinearLayoutManager
    lateinit var adapter: BasicAccountsAdapter
    private var searchView: SearchView? = null
    lateinit var accountsViewModel: AccountActionsViewModel
    lateinit var tagsViewModel: RecordListViewModel;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, the fragment's onCreateOptionsMenu is not invoked.
        setHasOptionsMenu(true)
        // Both view models are scoped to this fragment, not to the activity.
        accountsViewModel = ViewModelProvider(this)[AccountActionsViewModel::class.java]
        tagsViewModel = ViewModelProvider(this)[RecordListViewModel::class.java]
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(2131623938, menu)
        val item = menu.findItem(R.id.menu_item_search)
        val searchView = item?.actionView as SearchView
        setSearchView(searchView);
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(2131558547, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView(view)

        accountsViewModel.getAccountsLiveData().observe(viewLifecycleOwner) { accountsMap ->
            adapter.updateAccountsList(accountsMap)
            // A null or empty map shows the first-use panel; the refresh spinner is stopped on
            // every emission.
            if (accountsMap.isNullOrEmpty()) setFtuVisible(isVisible = true)
            else setFtuVisible(isVisible = false)
            requireView().findViewById<SwipeRefreshLayout>(R.id.accountsSwipeRefresh).isRefreshing =
                false
        }

        filesLiveData.observe(viewLifecycleOwner, object : Observer<HashMap<String, VaultItem>?> {
            override fun onChanged(value: HashMap<String, VaultItem>?) {
                value?.let {
                    // Example: if the last change held ids a and b and this one holds b and c,
                    // rows a, b and c are notified, and b and c are kept for the next change.
                    val vaultEntityIds = VaultFileEntities.getEntityIds(value, RecordType.ACCOUNT).toMutableSet()
                    vaultEntityIds.addAll(updatedAccountIds)
                    vaultEntityIds.forEach {
                        val position = adapter.findAccountPositionById(it)
                        // activity is null once the fragment is detached, and then no redraw is
                        // posted.
                        activity?.runOnUiThread {
                            adapter.notifyItemChanged(position)
                        }
                    }
                    updatedAccountIds.clear()
                    updatedAccountIds.addAll(vaultEntityIds)
                }
            }

        })

        // A subclass that implements TagsCallback receives filter updates; otherwise null is
        // passed.
        val tagsCallback = if (this is TagsCallback) this else null;
        tagsViewModel.records.observe(viewLifecycleOwner, Observer { tags ->
            tagsViewModel.updateFilterOptions(
                tagsCallback,
                tags,
                accountsViewModel.getAccountsLiveData().value?.values,
                RecordType.ACCOUNT
            );
        })

    }

    /**
     * Read only once, in setupRecyclerView, when the adapter is built; subclasses override it to
     * set that mode.
     */
    open fun allowsEditing(): Boolean {
        return true;
    }

    private fun setupRecyclerView(view: View) {
        adapter = BasicAccountsAdapter(requireActivity(), allowsEditing(), accountActionListener)
        adapter.emptyView = view.findViewById(R.id.empty_view)
        layoutManager = LinearLayoutManager(requireContext())
        val accountsRecyclerView = view.findViewById<RecyclerView>(R.id.accountsRecyclerView)
        accountsRecyclerView.layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.accountsRecyclerView).adapter = adapter;
        // Covers the case where the menu was created before the view.
        searchView?.setOnQueryTextListener(adapter);
    }

    open fun setFtuVisible(isVisible: Boolean) {
        // Uses requireView, so it must only be called while the fragment has a view.
        requireView().findViewById<LinearLayout>(R.id.ftuAddPass)
            .setVisibility(if (isVisible) View.VISIBLE else View.GONE)
    }

    fun setFabVisible(isVisible: Boolean) {
        if (isVisible)
            requireView().findViewById<FloatingActionButton>(R.id.fab).show()
        else
            requireView().findViewById<FloatingActionButton>(R.id.fab).hide()
    }

    open fun setSearchView(searchView: SearchView?) {
        // If the view is not created yet, the search view is only stored here, and
        // setupRecyclerView wires it later.
        if (searchView != null && ::adapter.isInitialized) {
            searchView.setOnQueryTextListener(adapter);
        }
        this.searchView = searchView;
    }
}
