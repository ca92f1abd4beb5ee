/*
 * Renders one vault account as a FastAdapter list row. The item wraps a VaultAccount and supplies
 * an AccountViewHolder. That holder's bindView fills the row from the account: a relative date
 * chosen by the currently selected sort option, a favorite marker, the key and secondary key, a
 * letter badge coloured from the key, an icon loaded by URL, and an attachment marker looked up in
 * the shared files map. The badge is shown first and is replaced only when the icon load succeeds.
 * unbindView blanks the fields that bindView fills, so a recycled holder does not show the
 * previous account.
 */
package app.ui.vaultlist

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import app.account.VaultAccount
import app.image.GlideImageLoader
import app.image.ImageLoadCallback
import com.mikepenz.fastadapter.FastAdapter
import app.vault2.VaultItem
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.models.fileModels.VaultFileEntities
import com.brarilia.passwordmanager.utils.AppUtils
import com.brarilia.passwordmanager.utils.DateHelper
import com.brarilia.passwordmanager.utils.IconUtils
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.SortingOptionsAccounts
import com.mikepenz.fastadapter.items.AbstractItem
import ui.option.RecordOptionSetting

class AccountItem(override val model: VaultAccount,
                       private val sortingOptions: RecordOptionSetting,
                       private val filesLiveData: MutableLiveData<HashMap<String, VaultItem>>) :
    AbstractItem<AccountItem.AccountViewHolder>(), ItemModelProvider<VaultAccount> {
    /**
     * Derived from accountId, so the same account gets the same identifier each time the list is
     * rebuilt and the adapter can match its row across updates.
     */
    override var identifier = model.accountId.hashCode().toLong()

    val account: VaultAccount
        get() = model

    /**
     * This row type uses the generic fastadapter_item id as its view type, and the adapter pools
     * holders by this value.
     */
    override val type: Int = R.id.fastadapter_item

    override val layoutRes: Int = R.layout.list_item_account

    override fun getViewHolder(view: View) =
        AccountViewHolder(view)

    class AccountViewHolder(private val view: View) : FastAdapter.ViewHolder<AccountItem>(view) {
        private val favoriteFlag: ImageView = view.findViewById(R.id.favorite_flag_iv)
        private val accountIcon: ImageView = view.findViewById(R.id.accountIcon)
        private val errorLabel: TextView = view.findViewById(R.id.account_list_item_error_label)
        private val label: TextView = view.findViewById(R.id.account_list_item_label)
        private val username: TextView = view.findViewById(R.id.account_list_item_username)
        private val timeSpan: TextView = view.findViewById(R.id.tvTimeSpan)
        private val attachmentIcon: ImageView = view.findViewById(R.id.ivAttachment)

        // Picks which timestamp to show by comparing the sort option's typeId with the account
        // sort enum. The later-used options fall back to an older date when their own is empty.
        // For example, LastUsed with an empty lastUsedTime and a set modifiedAt shows modifiedAt,
        // and with both empty it shows creationDate.
        private fun updateDateLabel(account: VaultAccount, sortingOptionId: Int) {
            when {
                sortingOptionId == SortingOptionsAccounts.SortingAccountOptionEnum.DateCreated.typeId -> {
                    timeSpan.text = DateHelper.formatRelativeTime(account.creationDate)
                }
                sortingOptionId == SortingOptionsAccounts.SortingAccountOptionEnum.LastModified.typeId -> {
                    val dateString = if (account.modifiedAt.isEmpty()) {
                        account.creationDate
                    } else {
                        account.modifiedAt
                    }
                    timeSpan.text = DateHelper.formatRelativeTime(dateString)
                }
                sortingOptionId == SortingOptionsAccounts.SortingAccountOptionEnum.LastUsed.typeId -> {
                    val dateString = when {
                        account.lastUsedTime.isEmpty() && account.modifiedAt.isEmpty() -> account.creationDate
                        account.lastUsedTime.isEmpty() -> account.modifiedAt
                        else -> account.lastUsedTime
                    }
                    timeSpan.text = DateHelper.formatRelativeTime(dateString)
                }
                else -> {
                    // Sort options that carry no date leave the timestamp blank.
                    timeSpan.text = ""
                }
            }
        }

        @SuppressLint("SetTextI18n", "DefaultLocale")
        override fun bindView(item: AccountItem, payloads: List<Any>) {
            val account = item.account

            // The sort option is read on every bind, so rows rebound after a sort change show the
            // matching date.
            updateDateLabel(account, item.sortingOptions.getSelectedOption(view.context).typeId)

            val isFavorite = account.isFavorite
            favoriteFlag.visibility =
                if (isFavorite) View.VISIBLE else View.INVISIBLE

            val key = account.key
            label.text = key
            username.text = account.secondaryKey

            // The badge letter and colour are set only for a non-empty key. Otherwise the badge
            // keeps its previous state, which after unbindView is an empty label with no
            // background.
            if (!TextUtils.isEmpty(key)) {
                // Takes the first character, upper-cased, so the key "mail" gives "M".
                errorLabel.text = key.substring(0, 1).toUpperCase()
                errorLabel.setBackgroundColor(
                    IconUtils.pickColorForDomain(PManagerApplication.instance, key)
                )
            }

            // Resets the row to show the badge before loading, so a recycled row does not keep
            // showing the previous account's icon while the new one loads.
            accountIcon.visibility = View.INVISIBLE
            errorLabel.visibility = View.VISIBLE

            // The domain, normalised by AppUtils, is used when present. Accounts without a domain
            // fall back to their label to build the icon URL.
            val iconLabel = if(TextUtils.isEmpty(account.domain)) {
                account.label
            } else {
                AppUtils.normalizeDomain(account.domain)
            }
            GlideImageLoader(PManagerApplication.instance)
                .setUrl(AppUtils.getIconUrl(iconLabel))
                .setCallback(object : ImageLoadCallback {
                    // Only a successful load swaps the badge out for the icon.
                    override fun onResourceReady(bitmap: Bitmap?) {
                        accountIcon.visibility = View.VISIBLE
                        errorLabel.visibility = View.GONE
                    }

                    // On failure, the badge made visible above stays in place.
                    override fun onLoadFailed() {
                        accountIcon.visibility = View.INVISIBLE
                    }

                }).also { it.loadInto(accountIcon) }

            // The marker is shown only when the files map holds an entity for this account's id
            // and record type. The map is read at bind time, so a later change to it shows only
            // after a rebind.
            attachmentIcon.visibility = if(!VaultFileEntities.containsEntity(item.filesLiveData.value, account.accountId, account.recordType)) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        // Clears the text, icon and badge colour so they don't carry over to the next account
        // bound to this holder.
        override fun unbindView(item: AccountItem) {
            favoriteFlag.visibility = View.INVISIBLE
            accountIcon.setImageDrawable(null)
            errorLabel.text = ""
            errorLabel.background = null
            label.text = ""
            username.text = ""
            timeSpan.text = ""
            attachmentIcon.visibility = View.INVISIBLE
        }
    }
}
