/*
 * Lists account and authenticator rows with radio buttons, plus header rows, in a RecyclerView.
 * setAccountList loads the full list and hands it to AccountFilter, which receives the SearchView
 * text. updateItems, the AccountListView callback, replaces the visible rows. A row's view type is
 * the ordinal of its item type, which onCreateViewHolder maps back to a holder. The chosen row is
 * tracked by the models' isChecked flags together with selectedItem, and pendingItem holds the
 * choice from before the latest click.
 */
package ui.accounts

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.image.GlideImageLoader
import app.image.ImageLoadCallback
import util.HtmlUtils
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.authenticator.accToAuth.adapters.AccToAuthListItemType
import com.brarilia.passwordmanager.utils.AppUtils
import com.brarilia.passwordmanager.utils.IconUtils
import java.util.Locale

@Suppress("StaticFieldLeak")
class AccToAuthAdapter(
    val context: Context,
    val listener: SelectionListener,
    val showSecondaryText: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SearchView.OnQueryTextListener, AccountListView {

    /**
     * Tracks the checked row; it is set by clicks and also whenever a checked row is bound.
     */
    private var selectedItem: AccToAuthModel? = null
    /**
     * The selection before the latest click, which commitPendingSelection returns to.
     */
    private var pendingItem: AccToAuthModel? = null
    private val items = mutableListOf<AccToAuthModel>()
    private val searchFilter = AccountFilter(this)

    /**
     * Unlike setAccountList, this does not call searchFilter.setItems.
     */
    override fun updateItems(matchList: List<AccToAuthModel>) {
        items.clear()
        items.addAll(matchList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int =
        items[position].itemType.ordinal

    /**
     * Undoes the latest click: re-checks pendingItem, unchecks the current row and makes
     * pendingItem the selection again. If nothing was selected before the click, the current row
     * is unchecked and selectedItem becomes null.
     */
    fun commitPendingSelection() {
        pendingItem?.isChecked = true

        selectedItem?.isChecked = false
        selectedItem = pendingItem
        pendingItem = null
        notifyDataSetChanged()
    }

    fun setAccountList(accToAuthModelList: List<AccToAuthModel>) {
        items.clear()
        items.addAll(accToAuthModelList)
        searchFilter.setItems(items)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (viewHolder) {
            is HeaderViewHolder -> viewHolder.bind(items[position])
            is AccountViewHolder -> viewHolder.bind(items[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        // NONE and every type except HEADER use the account row layout.
        return when (viewType) {
            AccToAuthListItemType.NONE.ordinal -> {
                val view = inflater.inflate(
                    R.layout.lv_list_item_creat_new_acc_form_auth, parent, false
                )
                AccountViewHolder(view)
            }

            AccToAuthListItemType.HEADER.ordinal -> {
                val view = inflater.inflate(
                    R.layout.lv_list_item_creat_new_acc_form_auth_header, parent, false
                )
                HeaderViewHolder(view)
            }

            else -> {
                val view = inflater.inflate(
                    R.layout.lv_list_item_creat_new_acc_form_auth, parent, false
                )
                AccountViewHolder(view)
            }
        }
    }

    override fun onQueryTextChange(query: String?): Boolean {
        // Returning false leaves the SearchView's default handling in place.
        searchFilter.filter(query)
        return false
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        searchFilter.filter(query)
        return false
    }

    inner class AccountViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.title)
        val subtitleView: TextView = view.findViewById(R.id.subtitle)
        private val initialView: TextView = view.findViewById(R.id.initial)
        private val iconIv: ImageView = view.findViewById(androidx.media.R.id.icon)
        val radioButton: RadioButton = view.findViewById(R.id.radio_button)
        val detailView: TextView = view.findViewById(R.id.detail)

        fun bind(item: AccToAuthModel) {
            titleView.text = item.title
            subtitleView.text = item.noMatchingMessage

            when (item.itemType) {
                AccToAuthListItemType.NONE -> {
                    initialView.visibility = View.GONE
                    iconIv.visibility = View.GONE
                    detailView.visibility = View.GONE
                }

                else -> {
                    initialView.visibility = View.VISIBLE
                    iconIv.visibility = View.VISIBLE
                    if (showSecondaryText) {
                        detailView.text = item.formattedCode
                        detailView.visibility = View.VISIBLE
                    }
                }
            }

            // Re-syncs selectedItem with the model, so a row checked outside the adapter becomes
            // the selection when it is bound.
            if (item.isChecked) {
                selectedItem = item
            }

            radioButton.isChecked = item.isChecked

            // A RadioButton is already checked when its click listener runs, so each click stores
            // the old selection in pendingItem, moves the check here and rebinds all rows before
            // notifying the listener. Example: with A selected, clicking B leaves pendingItem = A
            // and selectedItem = B, then calls onAccountSelected with B's accountId, or
            // onNoneSelected if B is the NONE row.
            radioButton.setOnClickListener {
                if (radioButton.isChecked) {
                    pendingItem = selectedItem
                    selectedItem?.isChecked = false
                    item.isChecked = true
                    selectedItem = item
                    notifyDataSetChanged()

                    if (item.itemType == AccToAuthListItemType.NONE) {
                        listener.onNoneSelected()
                    } else {
                        listener.onAccountSelected(item.accountId)
                    }
                }
            }

            bindIcon(item)
        }

        /** Binds the icon to the list item. */
        fun bindIcon(item: AccToAuthModel) {
            // Only account-type rows with a domain get an icon. The domain's first letter shows on
            // a colour picked from the title until the remote icon loads; on failure the icon
            // stays hidden and the letter remains.
            if (item.itemType != AccToAuthListItemType.NONE &&
                item.itemType != AccToAuthListItemType.HEADER &&
                !TextUtils.isEmpty(item.domain)
            ) {

                // substring(0, 1) cannot throw here because the check above rejects an empty
                // domain.
                initialView.text = item.domain.substring(0, 1).uppercase(Locale.getDefault())
                initialView.setBackgroundColor(
                    IconUtils.pickColorForDomain(context, item.title)
                )
                initialView.visibility = View.VISIBLE
                iconIv.visibility = View.INVISIBLE

                GlideImageLoader(context)
                    .setUrl(AppUtils.getIconUrl(item.domain))
                    .setCallback(object : ImageLoadCallback {
                        override fun onResourceReady(bitmap: Bitmap?) {
                            iconIv.visibility = View.VISIBLE
                            initialView.visibility = View.INVISIBLE
                        }

                        override fun onLoadFailed() {
                            iconIv.visibility = View.INVISIBLE
                        }
                    })
                    .loadInto(iconIv)
            }
        }
    }

    /**
     * Shows noMatchingMessage as HTML, and only when isShowNoMatching is set.
     */
    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.header_title)
        val subtitleView: TextView = view.findViewById(R.id.header_subtitle)

        fun bind(accToAuthAdapterModel: AccToAuthModel) {
            titleView.text = accToAuthAdapterModel.title

            subtitleView.visibility =
                if (accToAuthAdapterModel.isShowNoMatching)
                    View.VISIBLE else View.GONE

            subtitleView.text = HtmlUtils.fromHtml(accToAuthAdapterModel.noMatchingMessage)
        }
    }

    /**
     * Rows other than NONE pass their accountId, which is empty for an authenticator row without a
     * linked account.
     */
    interface SelectionListener {
        fun onNoneSelected()
        fun onAccountSelected(accountId: String)
    }
}
