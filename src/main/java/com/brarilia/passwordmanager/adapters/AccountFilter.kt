/*
 * Filters a copy of the accounts, which setAccounts supplies, on Filter's worker thread.
 * publishResults then hands the list to the listener. If setAccounts was never called, every pass
 * returns an empty list. An empty constraint applies only the selected filter option. Any other
 * text must appear as a case-insensitive substring of the label, domain, username or email, and
 * the account must also pass the option if one is set.
 */
package com.brarilia.passwordmanager.adapters

import app.account.VaultAccount
import android.widget.Filter
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.FilteringOptions
import java.util.Locale

/** Filter is the filtering engine for Accounts with label and filter implementations */
class AccountFilter(
    var filteringOptions: FilteringOptions?,
    private val filterListener: FilterListener
) : Filter() {

    interface FilterListener {
        fun onResults(results: List<VaultAccount>)
    }

    /**
     * This list is owned here and replaced as a whole by setAccounts; performFiltering only reads
     * it.
     */
    private val accounts = mutableListOf<VaultAccount>()

    fun setAccounts(accounts: Collection<VaultAccount>) {
        this.accounts.clear()
        this.accounts.addAll(accounts)
    }

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()

        val filtered = mutableListOf<VaultAccount>()

        // The option is read once into a local, so a reassignment of the var during a pass cannot
        // mix two options.
        val filterOption = filteringOptions
        if (constraint.isNullOrEmpty()) {
            if (filterOption != null) {
                for (account in accounts) {
                    if (filterOption.matchesSelectedFilter(account)) {
                        filtered.add(account)
                    }
                }
            } else filtered.addAll(accounts)
        } else {
            for (account in accounts) {
                // Both sides are lowercased with the default locale. For example, the constraint
                // "Mail" matches an account whose domain is "gmail.com".
                if (account.label.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()))
                    || account.domain.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()))
                    || account.username.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()))
                    || account.email.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()))
                ) {
                    // With an option set, an account needs both the text match and the option.
                    // With no option, the text match alone is enough.
                    if (filterOption != null
                        && filterOption.matchesSelectedFilter(account)
                    )
                        filtered.add(account)
                    else if (filterOption == null)
                        filtered.add(account)
                }
            }
        }

        results.values = filtered
        results.count = filtered.size
        return results
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        // A null values field becomes an empty list, so the listener always receives a list.
        val filteredResults = results.values as List<VaultAccount>? ?: listOf()
        filterListener.onResults(filteredResults)
    }
}
