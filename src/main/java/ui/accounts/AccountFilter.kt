package ui.accounts

import android.widget.Filter
import com.brarilia.passwordmanager.authenticator.accToAuth.adapters.AccToAuthListItemType
import java.util.Locale

/**
 * Searches the rows given to setItems by title, secondary text and domain, ignoring case. The
 * NONE and HEADER rows always stay; an empty query keeps every row.
 */
class AccountFilter(private val view: AccountListView) : Filter() {

    private val items = mutableListOf<AccToAuthModel>()

    fun setItems(items: List<AccToAuthModel>) {
        this.items.clear()
        this.items.addAll(items)
    }

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val query = constraint?.toString()?.lowercase(Locale.getDefault()).orEmpty()
        val filtered = items.filter { item ->
            query.isEmpty() || item.itemType == AccToAuthListItemType.NONE ||
                    item.itemType == AccToAuthListItemType.HEADER ||
                    listOf(item.title, item.noMatchingMessage, item.domain).any {
                        it.lowercase(Locale.getDefault()).contains(query)
                    }
        }
        return FilterResults().apply {
            values = filtered
            count = filtered.size
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        view.updateItems(results.values as List<AccToAuthModel>? ?: listOf())
    }
}
