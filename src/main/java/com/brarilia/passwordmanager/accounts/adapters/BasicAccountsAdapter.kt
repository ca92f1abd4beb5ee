/*
 * Feeds a RecyclerView with vault accounts behind one sort/filter header row, keeping a full list
 * and a filtered list that is shown. New account maps go through updateAccountsList, are compared
 * with the full list, and the full list is handed to AccountFilter, whose onResults callback
 * replaces the shown list. Search text, the filter spinner and the favorite toggle all rerun the
 * filter with the stored query. Sorting, removal and result updates take one mutex from IO
 * coroutines, but change the lists and notify on the main thread. Position 0 is always the header,
 * so account positions are shifted by one.
 */
package com.brarilia.passwordmanager.accounts.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.brarilia.passwordmanager.R
import listener.NoteEventListener
import listener.ChangeListener
import com.brarilia.passwordmanager.adapters.AccountFilter
import com.brarilia.passwordmanager.data.models.RecordType
import app.account.VaultAccount
import com.brarilia.passwordmanager.data.models.fileModels.VaultFileEntities
import com.brarilia.passwordmanager.utils.SwipeRevealTouchListener
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.FilteringOptions
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.SortingOptionsAccounts
import app.di.AppComponentHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ui.option.SettingOption
import app.ui.sorting.FilterViewHolder
import app.tags.Tag
import app.vault2.VaultItem
import java.util.Collections

class BasicAccountsAdapter(
    private val context: Activity,
    private val isCompact: Boolean,
    private val listener: ChangeListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable,
    SearchView.OnQueryTextListener, AccountFilter.FilterListener, SwipeRevealTouchListener.SwipeClickCallback {
    /**
     * Set only when the header row is created, so it is null until then.
     */
    private var filterViewHolder: FilterViewHolder? = null
    /**
     * Supplied by the caller; it is shown only when the filter hides every account.
     */
    var emptyView: View? = null
    /**
     * Filtered accounts in display order; adapter position p maps to index p - 1.
     */
    private val accounts: MutableList<VaultAccount> = ArrayList()
    /**
     * Every account from the last map, before filtering; the filter always starts from this list.
     */
    private val allAccounts: MutableList<VaultAccount> = ArrayList()
    private val sortingOptions = SortingOptionsAccounts()
    private val filteringOptions = FilteringOptions()
    /**
     * The current filter selection, starting from the options' default and replaced by the spinner
     * callback; the favorite toggle checks it.
     */
    private var filterOption = filteringOptions.selectedFilter
    private val accountsFilter =
        AccountFilter(
            filteringOptions,
            this
        )
    private var swipeHandler: SwipeRevealTouchListener =
        SwipeRevealTouchListener(
            context,
            this
        )
    /**
     * Last search text, reused on every refilter so new data or a new filter keeps the current
     * search.
     */
    private var query = ""

    /**
     * Guards both lists across the IO coroutines. The shown list is changed and notified on the
     * main thread while the lock is held, so the view never reads a change it was not told of.
     */
    private val mutex = Mutex()

    /**
     * Read at bind time to mark accounts that have attached file entities.
     */
    private val filesLiveData = AppComponentHolder.getSessionComponent().filesDataRepo.recordsLiveData

    /**
     * Sorts both lists with the same comparator so the shown order matches the full order; the
     * cast assumes the option's comparator accepts VaultAccount.
     */
    private fun sort(option: SettingOption) {
        @Suppress("UNCHECKED_CAST")
        val comparator = option.comparator as Comparator<in VaultAccount>
        GlobalScope.launch(Dispatchers.IO) {
            mutex.withLock {
                withContext(Dispatchers.Main) {
                    Collections.sort(allAccounts, comparator)
                    Collections.sort(accounts, comparator)
                    notifyDataSetChanged()
                }
            }
        }
    }

    private fun updateEmptyView() {
        // With 5 accounts and a filter that matches none it is VISIBLE; with no accounts at all it
        // stays GONE.
        emptyView?.visibility = if (accounts.size == 0 && allAccounts.size != 0) View.VISIBLE else View.GONE
    }

    /**
     * A null map is ignored; otherwise the comparison and rebuild run under the lock, and an
     * unchanged map does nothing.
     */
    fun updateAccountsList(accountsMap: MutableMap<String, VaultAccount>?) {
        if (accountsMap == null) {
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            mutex.withLock {
                val changeType = diffAccounts(accountsMap)
                if (changeType != NO_CHANGE) {
                    if (changeType == EDIT) {
                        // An edit keeps the current order and only swaps in the new objects, so a
                        // rename does not make rows jump.
                        replaceAccountsInPlace(allAccounts, accountsMap)
                    } else {
                        // New ids force a rebuild from the map values, which are then sorted by
                        // the selected option.
                        allAccounts.clear()
                        allAccounts.addAll(accountsMap.values)
                        @Suppress("UNCHECKED_CAST")
                        val comparator = sortingOptions.getSelectedOption(context).comparator as Comparator<in VaultAccount>
                        if (changeType == ADD) {
                            Collections.sort(allAccounts, comparator)
                        }
                    }
                    withContext(Dispatchers.Main) {
                        // The filter gets the full list and reruns with the stored query; its
                        // results arrive in onResults, which takes the lock again in its own
                        // coroutine.
                        accountsFilter.setAccounts(allAccounts)
                        accountsFilter.filter(query)
                    }
                }
            }
        }
    }

    /**
     * Replaces each item with the map entry under its id and drops ids missing from the map: [a,
     * b, c] with map {a', c} becomes [a', c].
     */
    private fun replaceAccountsInPlace(accounts: MutableList<VaultAccount>, accountsMap: MutableMap<String, VaultAccount>) {
        val originalList = ArrayList<VaultAccount>()
        originalList.addAll(accounts)
        accounts.clear()
        originalList.forEach { item ->
            accountsMap[item.accountId]?.let {
                accounts.add(it)
            }
        }
    }

    /**
     * Replaces the shown list with the filter output; the lock makes it wait for any sort, removal
     * or update that is running.
     */
    override fun onResults(list: List<VaultAccount>) {
        GlobalScope.launch(Dispatchers.IO) {
            mutex.withLock {
                withContext(Dispatchers.Main) {
                    accounts.clear()
                    accounts.addAll(list)
                    notifyDataSetChanged()
                    updateEmptyView()
                }
            }
        }
    }

    override fun onSwipeItemClick(v: View?) {
        // The clicked view's tag is expected to hold its account.
        listener?.onAccountClick(v?.tag as VaultAccount)
    }

    override fun getFilter(): Filter {
        return accountsFilter
    }

    override fun getItemCount(): Int {
        // One extra row for the header, so an empty list still reports 1.
        return accounts.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return ACCOUNTS_HEADER
        }
        return if (isCompact) {
            SIMPLE_ACCOUNT
        } else ACCOUNT_WITH_OPTIONS
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AccountActionsViewHolder) {
            // Skips the header row: adapter position 1 binds accounts[0].
            val account = accounts[position - 1]

            // The third argument is whether the file entities hold a record of type ACCOUNT with
            // this account's id.
            holder.bind(
                account,
                sortingOptions.getSelectedOption(context),
                VaultFileEntities.containsEntity(filesLiveData.value, account.accountId, RecordType.ACCOUNT)
            )
        } else if (holder is AccountViewHolder) {
            val account = accounts[position - 1]
            holder.bindAccount(account)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        val accountLayout: View = inflater.inflate(R.layout.account_layout, parent, false)
        return when (viewType) {
            SIMPLE_ACCOUNT -> AccountViewHolder(
                accountLayout,
                context,
                listener
            )
            // Needs the listener to also implement NoteEventListener; the first lambda removes the
            // account from both lists.
            ACCOUNT_WITH_OPTIONS -> AccountActionsViewHolder(
                accountLayout,
                context,
                listener as NoteEventListener,
                swipeHandler,
                { removeAccount(it) }
            ) {
                // Refilters only when the favorite filter is selected, so a toggled account enters
                // or leaves the list at once.
                if (filteringOptions.isFavoriteFilter(filterOption)) {
                    accountsFilter.filter(query)
                }
            }
            else -> {
                // The holder is kept so applyFilterOptions can refresh its items later.
                val layout: View = inflater.inflate(R.layout.sort_filter_view, parent, false)
                filterViewHolder = FilterViewHolder(
                    context,
                    sortingOptions,
                    filteringOptions,
                    layout
                )
                filterViewHolder!!.sortListener = {
                    sort(it)
                }
                // Restores the current selection when the header is recreated.
                filterViewHolder!!.filterSpinner.setSelection(filterOption.position)
                filterViewHolder!!.filterListener = {
                    filterOption = it
                    accountsFilter.filter(query)
                }
                filterViewHolder!!
            }
        }
    }


    /**
     * Filters with the submitted text but does not store it; returning false lets the SearchView
     * handle the submit.
     */
    override fun onQueryTextSubmit(query: String?) = accountsFilter.filter(query).let { false }

    override fun onQueryTextChange(query: String?): Boolean {
        // A null query is stored as empty, so later refilters pass a string.
        this.query = query ?: ""
        accountsFilter.filter(query)
        return false
    }


    // Compares the new accounts map with the current list and reports the kind of change
    private fun diffAccounts(newAccountsMap: MutableMap<String, VaultAccount>?): Int {
        if (newAccountsMap == null) {
            return if (allAccounts.isNotEmpty()) EDIT else NO_CHANGE
        } else {
            val itemsToRemove = newAccountsMap.toMutableMap()
            var changeType = NO_CHANGE

            allAccounts.forEach { adapterItem ->
                val adapterId = adapterItem.accountId
                val capiItem = itemsToRemove[adapterId]
                if (!itemsToRemove.containsKey(adapterId) || (capiItem != adapterItem)) {
                    changeType = EDIT
                }
                itemsToRemove.remove(adapterId)
            }

            if (itemsToRemove.isNotEmpty()) {
                changeType = ADD
            }
            return changeType
        }
    }

    /**
     * Returns the adapter position of the first shown account whose id matches ignoring case, or
     * -1 for a null or unknown id.
     */
    fun findAccountPositionById(accountId: String?): Int {
        if (accountId == null) {
            return -1
        }
        var position = -1
        for ((index, account) in accounts.withIndex()) {
            if (account.accountId.equals(accountId, ignoreCase = true)) {
                position = index
                break
            }
        }
        return if (position != -1) {
            position + 1 //take into account headers
        } else position
    }

    /**
     * View types and change kinds; position 0 always uses ACCOUNTS_HEADER.
     */
    companion object {
        private const val SIMPLE_ACCOUNT = 1
        private const val ACCOUNT_WITH_OPTIONS = 2
        private const val ACCOUNTS_HEADER = 0

        private const val NO_CHANGE = 0
        private const val ADD = 1
        private const val EDIT = 2
    }

    /**
     * Returns an index in the shown list, not an adapter position, matching ids ignoring case.
     */
    private fun indexOfAccount(currentAccount: VaultAccount?): Int {
        var index = -1
        if (currentAccount == null)
            return index

        for (i in accounts.indices) {
            val account = accounts[i]
            if (account.accountId.equals(currentAccount.accountId, ignoreCase = true)) {
                index = i
                break
            }
        }
        return index
    }

    /**
     * Removes the row from the shown list, then that same object from the full list, so a later
     * refilter does not bring it back.
     */
    private fun removeAccount(currentAccount: VaultAccount) {
        GlobalScope.launch(Dispatchers.IO) {
            mutex.withLock {
                withContext(Dispatchers.Main) {
                    val indexToRemove: Int = indexOfAccount(currentAccount)

                    if (indexToRemove >= 0) {
                        allAccounts.remove(accounts.removeAt(indexToRemove))
                    }

                    notifyDataSetChanged()
                    updateEmptyView()
                }
            }
        }
    }

    /**
     * Updates the account tag filters and pushes the new items into the header if it exists; the
     * filter itself is not rerun here.
     */
    fun applyFilterOptions(filterOptions: Collection<Tag>) {
        filteringOptions.updateTagFilters(filterOptions, RecordType.ACCOUNT)
        filterViewHolder?.updateFilterOptions(filteringOptions.getFilterItems(), filteringOptions.selectedFilter)
    }
}
