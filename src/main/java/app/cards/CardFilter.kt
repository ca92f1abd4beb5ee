/*
 * Decides whether a card record passes the list filter: it must contain the search text, ignoring
 * case, in its secondary key or its title, and must then also satisfy any selected filtering
 * options. An empty or null query matches every card.
 */
package app.cards

import app.breach.api.AccountBreachInfo
import app.card.CardRecord
import com.brarilia.passwordmanager.adapters.RecordFilter
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.FilteringOptions

class CardFilter(filteringOptions: FilteringOptions?, listener: RecordFilter.Listener) : RecordFilter(filteringOptions, listener) {

    override fun matches(item: AccountBreachInfo, query: CharSequence?): Boolean {
        // Any item that is not a CardRecord throws rather than being filtered out.
        if (item !is CardRecord) throw RuntimeException("UnsuportedDataType")
        if (matchesQuery(item, query)) {
            filteringOptions?.apply {
                if (!matchesSelectedFilter(item)) return false
            }
        } else return false
        return true
    }

    private fun matchesQuery(item: CardRecord, query: CharSequence?): Boolean {
        return if (query == null || query.isEmpty()) {
            true
        } else {
            item.secondaryKey.contains(query, true) || item.title.contains(query, true)
        }
    }
}
