/*
 * Backs an autofill account picker. Account maps arrive through updateAccountsList, are diffed,
 * and are stored in accounts on the UI thread, then handed to AccountFilter. AccountFilter's
 * onResults callback splits the filtered accounts into those matching the requesting domains and
 * the rest. Rows run in this order: a filter-and-search header, a title naming the requesting app,
 * the matched accounts, a domain row, a message row, then the remaining accounts. Search text and
 * filter changes both rerun the same filter with the stored query, while sort changes reorder all
 * three lists in place.
 */
package com.brarilia.passwordmanager.autofill.adapter

import app.account.VaultAccount
import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.accounts.adapters.AccountViewHolder
import com.brarilia.passwordmanager.adapters.AccountFilter
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.utils.ExtensionUtils
import com.brarilia.passwordmanager.utils.PackageFilters
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.FilterOption
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.FilteringOptions
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.SortingOptionsAccounts
import ui.option.SettingOption
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import app.ui.sorting.FilterViewHolder
import app.tags.Tag
import java.util.Collections
import java.util.LinkedHashMap

class MatchAccountsAdapter(
    private val context: Activity,
    private val accountListListener: DomainClickListener,
    private val requestingDomains: List<String>,
    private val requestingPackage: String
) : RecyclerView.Adapter<ViewHolder>(), Filterable,
    SearchView.OnQueryTextListener, AccountFilter.FilterListener {

    /**
     * The full account set last applied by updateAccountsList and passed to the filter. Its
     * monitor keeps the background diff from overlapping UI-thread updates and sorting.
     */
    private val accounts: MutableList<VaultAccount> = mutableListOf()
    /**
     * Filled only by splitMatches, from the filter's results; matched accounts show first, and the
     * others show after the domain and message rows.
     */
    private val matchedAccounts: MutableList<VaultAccount> = mutableListOf()
    private val otherAccounts: MutableList<VaultAccount> = mutableListOf()
    private var emptyView: View? = null
    /**
     * Kept once the header row is created, so applyFilterOptions can refresh its spinner; it stays
     * null until then.
     */
    private var filterViewHolder: FilterViewHolder? = null

    // Known browsers show the first requesting domain; any other app shows its
    // application label, falling back to the package name.
    private val appLabel = (if (PackageFilters.isKnownBrowser(requestingPackage))
        requestingDomains.firstOrNull()
    else null) ?: try {
        val pm: PackageManager = context.packageManager
        val ai: ApplicationInfo =
            pm.getApplicationInfo(requestingPackage, PackageManager.GET_META_DATA)
        ai.loadLabel(pm).toString()
    } catch (e: Exception) {
        requestingPackage
    }

    private val sortingOptions: SortingOptionsAccounts = SortingOptionsAccounts()
    private val filteringOptions: FilteringOptions = FilteringOptions()

    /**
     * The last filter chosen in the header, restored into the spinner each time the header holder
     * is created.
     */
    private var filterOption: FilterOption = filteringOptions.selectedFilter

    private val MATCHED_TITLE_POSITION = 0
    private val MATCHED_HEADER_POSITION = 1

    /**
     * Counts the four fixed rows (header, title, domain, message) around the two account sections.
     */
    private val ACCOUNTS_OFFSET = 4

    private val HEADER_ITEM = 0
    private val RECORD_ITEM = 1
    private val TITLE_ITEM = 2
    private val DOMAIN_ITEM = 3
    private val MESSAGE_ITEM = 4

    private val accountsFilter: AccountFilter = AccountFilter(filteringOptions, this)
    private var searchQuery: String = ""

    /**
     * Diffs the current accounts against the incoming map by accountId. It returns EQUAL when
     * every id is present with an equal value and none are extra. It returns REFRESH when a
     * current id is missing or its value differs. It returns REBUILD when the map holds any id not
     * in accounts, and this wins over REFRESH because it is checked last. For example, current {a,
     * b} against new {a, b'} gives REFRESH, while new {a, b, c} gives REBUILD.
     */
    private fun compareWithAccounts(newAccountsMap: Map<String, VaultAccount>): Int {
        val newAccounts = LinkedHashMap<String, VaultAccount?>()
        newAccounts.putAll(newAccountsMap)

        var diff = EQUAL

        accounts.forEach { account ->
            val newAccount = newAccounts[account.accountId]

            when {
                !newAccounts.contains(account.accountId) -> diff = REFRESH
                newAccount == null || newAccount != account -> diff = REFRESH
            }

            // Removing each seen id leaves only the ids that are new to the list.
            newAccounts.remove(account.accountId)
        }

        if (newAccounts.isNotEmpty()) diff = REBUILD

        return diff
    }

    /**
     * Sorts the full list under its lock and both displayed sections with the chosen option's
     * comparator, then redraws every row.
     */
    private fun sortLists(selectedOption: SettingOption) {
        @Suppress("UNCHECKED_CAST")
        (selectedOption.comparator as Comparator<in VaultAccount>).let { comparator ->
            synchronized(accounts) { Collections.sort(accounts, comparator) }
            Collections.sort(matchedAccounts, comparator)
            Collections.sort(otherAccounts, comparator)
            notifyDataSetChanged()
        }
    }

    private fun updateEmptyView() {
        emptyView?.visibility =
            if (matchedAccounts.isEmpty() && otherAccounts.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Rebuilds list in its existing order, using the incoming instance for each id and dropping
     * ids no longer present. Ids new to the map are not added, so this fits only the REFRESH case,
     * where the diff found none.
     */
    private fun retainCurrentAccounts(list: MutableList<VaultAccount>, newAccounts: Map<String, VaultAccount>) {
        val copyList: MutableList<VaultAccount> = mutableListOf()
        copyList.addAll(list)

        list.clear()

        copyList.forEach {
            newAccounts[it.accountId]?.let { account ->
                list.add(account)
            }
        }
    }

    /**
     * Called by AccountFilter with the accounts that pass the query and filter; it re-splits them
     * and toggles the empty view.
     */
    override fun onResults(matchList: List<VaultAccount>) {
        splitMatches(matchList)
        notifyDataSetChanged()
        updateEmptyView()
    }

    override fun getFilter(): Filter = accountsFilter

    /**
     * With 3 matched and 5 other accounts, this gives 3 + 4 + 5 = 12 rows.
     */
    override fun getItemCount() = matchedAccounts.size + ACCOUNTS_OFFSET + otherAccounts.size

    /**
     * The constant positions are tested first. With no matches, the domain and message rows fall
     * at positions 2 and 3.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            MATCHED_TITLE_POSITION -> HEADER_ITEM
            MATCHED_HEADER_POSITION -> TITLE_ITEM
            matchedAccounts.size + 2 -> DOMAIN_ITEM
            matchedAccounts.size + 3 -> MESSAGE_ITEM
            else -> RECORD_ITEM
        }
    }

    fun splitMatches(list: List<VaultAccount>) {
        matchedAccounts.clear()
        otherAccounts.clear()
        // The pair's first list becomes the matched section and its second the other section.
        ExtensionUtils.partitionByDomains(list, requestingDomains).run {
            matchedAccounts.addAll(first)
            otherAccounts.addAll(second)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is AccountViewHolder) {
            // Matched accounts sit at positions 2 to m+1, and the others start after the domain
            // and message rows, so with m = 3, position 7 reads otherAccounts[0]. Holders that are
            // not account holders keep the fixed content set when they were created.
            val account = if (position in 2 until matchedAccounts.size + 2)
                matchedAccounts[position - 2]
            else otherAccounts[position - matchedAccounts.size - 4]
            holder.bindAccount(account)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        var viewHolder: ViewHolder

        // HEADER_ITEM falls through to else, which builds the filter-and-search row.
        when (viewType) {
            RECORD_ITEM -> {
                val view = inflater.inflate(R.layout.account_item_view, parent, false)
                viewHolder = AccountViewHolder(view, context, accountListListener)
            }
            TITLE_ITEM -> {
                val view = inflater.inflate(R.layout.view_holder_title, parent, false)
                viewHolder = TitleViewHolder(view, appLabel)
            }
            DOMAIN_ITEM -> {
                val view = inflater.inflate(R.layout.view_holder_domain, parent, false)
                viewHolder = DomainViewHolder(view, requestingDomains.firstOrNull() ?: "", accountListListener)
            }
            MESSAGE_ITEM -> {
                val view = inflater.inflate(R.layout.view_holder_title, parent, false)
                viewHolder = MessageViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.filter_and_search, parent, false)

                viewHolder = FilterViewHolder(context, sortingOptions, filteringOptions, view).apply {
                    sortListener = { selectedOption ->
                        sortLists(selectedOption)
                    }
                    // Restores the last chosen filter, since this holder may be created more than
                    // once.
                    filterSpinner.setSelection(filterOption.position)
                    // A filter change reruns the filter with the stored query, so the search text
                    // stays applied.
                    filterListener = { selectedOption ->
                        filterOption = selectedOption
                        accountsFilter.filter(searchQuery)
                    }
                }
                filterViewHolder = viewHolder
            }
        }

        return viewHolder
    }

    /**
     * The submitted text is filtered but not stored in searchQuery; returning false leaves
     * SearchView's default handling in place.
     */
    override fun onQueryTextSubmit(s: String?): Boolean {
        accountsFilter.filter(s)
        return false
    }

    override fun onQueryTextChange(s: String?): Boolean {
        searchQuery = s ?: ""
        accountsFilter.filter(s)
        return false
    }

    /**
     * Updates the account tag filters and pushes the new items to the header spinner, if it exists
     * yet.
     */
    fun applyFilterOptions(filterOptions: Collection<Tag>) {
        filteringOptions.updateTagFilters(filterOptions, RecordType.ACCOUNT)
        filterViewHolder?.updateFilterOptions(
            filteringOptions.getFilterItems(), filteringOptions.selectedFilter)
    }

    fun setEmptyView(view: View?) {
        emptyView = view
    }

    /**
     * Null items count as an empty map, so any existing accounts are all dropped through REFRESH.
     */
    fun updateAccountsList(items: Map<String, VaultAccount>?) {
        val newAccounts = LinkedHashMap<String, VaultAccount>()

        items?.run {
            forEach {
                newAccounts[it.key] = VaultAccount(it.value)
            }
        }

        // A first diff off the UI thread stops EQUAL updates early; any other result is applied on
        // the UI thread.
        doAsync {
            // The comparison runs under the accounts lock; changes are applied on the UI thread.
            synchronized(accounts) {
                val diff = compareWithAccounts(newAccounts)
                when (diff) {
                    EQUAL -> return@doAsync
                    else -> uiThread {
                        // Compared again under the lock, since another update may have landed since.
                        synchronized(accounts) { when (compareWithAccounts(newAccounts)) {
                            EQUAL -> Unit
                            // Keeps the current order, swapping in the new instances and dropping
                            // removed ids.
                            REFRESH -> retainCurrentAccounts(accounts, newAccounts)
                            else -> {
                                // New ids mean a full replace, resorted with the selected option,
                                // since the map's order need not match the chosen sort.
                                accounts.clear()
                                accounts.addAll(newAccounts.values)

                                val selectedOption = sortingOptions.getSelectedOption(context)
                                @Suppress("UNCHECKED_CAST")
                                Collections.sort(accounts, selectedOption.comparator as Comparator<in VaultAccount>)
                            }
                        } }

                        // The filter gets the updated list and reruns with the current query; its
                        // onResults then splits and redraws the sections.
                        accountsFilter.setAccounts(accounts)
                        accountsFilter.filter(searchQuery)
                    }
                }
            }
        }
    }

    // Results of compareWithAccounts
    companion object {
        private const val EQUAL = 0
        private const val REBUILD = 1
        private const val REFRESH = 2
    }
}
