/*
 * Supplies card rows to a RecyclerView on top of RecordsListAdapter, plugging in the card layout,
 * CardViewHolder, card sorting options and a CardFilter. The filter is built once with this
 * adapter's filtering options and with the adapter as its listener. Filter results therefore come
 * back through onResults, which replaces filteredRecords and redraws the whole list.
 */
package app.cards

import android.content.Context
import android.view.View
import android.widget.Filter
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import app.breach.api.AccountBreachInfo
import app.vault2.VaultItem
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.adapters.RecordFilter
import com.brarilia.passwordmanager.adapters.RecordsListAdapter
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.FilteringOptions
import com.brarilia.passwordmanager.wallet.adapters.SortingOptionsCards

class CardsAdapter (
    context: Context,
    private val listener: CardViewHolder.CardActionListener?,
    filesLiveData: LiveData<HashMap<String,VaultItem>>
): RecordsListAdapter(context, filesLiveData), RecordFilter.Listener {
    private val context: Context = context

    private val sortingOptions = SortingOptionsCards()

    override val filteringOptions = FilteringOptions()

    /**
     * Created once, so getFilter and recordsFilter both return this same instance, and it shares
     * filteringOptions with the adapter.
     */
    private val filter = CardFilter(filteringOptions = filteringOptions, listener = this)

    override val recordsFilter: CardFilter
        get() = filter

    override fun getFilter(): Filter = recordsFilter

    override val sortOptions: SortingOptionsCards
        get() = sortingOptions

    override fun onResults(filteredList: List<AccountBreachInfo>) {
        filteredRecords.clear()
        filteredRecords.addAll(filteredList)
        notifyDataSetChanged()
    }

    override val itemLayoutId: Int
        get() = R.layout.item_card

    override fun createItemViewHolder(itemView: View): RecyclerView.ViewHolder {
        return CardViewHolder(context, itemView, swipeHandler, listener)
    }
}
