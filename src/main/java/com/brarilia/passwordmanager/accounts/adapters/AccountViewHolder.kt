/*
 * Fills the parts of an account row that its subclasses share: title, secondary text, favorite
 * flag and a site icon. Until the icon loads, a colored letter label stands in for it, and the
 * image loader's callback swaps the two when the bitmap is ready. bindAccount also sets the row's
 * click to report the account to the optional listener.
 */
package com.brarilia.passwordmanager.accounts.adapters

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.account.VaultAccount
import app.image.GlideImageLoader
import app.image.ImageLoadCallback
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.utils.AppUtils
import com.brarilia.passwordmanager.utils.IconUtils
import java.util.Locale
import listener.ChangeListener

open class AccountViewHolder(
    view: View,
    private val context: Context,
    private val listener: ChangeListener?
) : RecyclerView.ViewHolder(view) {

    private val favoriteFlagIcon = view.findViewById<ImageView>(R.id.favorite_flag_iv)
    private val accountIconView = view.findViewById<ImageView>(R.id.accountIcon)
    private val errorLabel = view.findViewById<TextView>(R.id.account_list_item_error_label)
    /**
     * Captured at construction so that a row recycled onto an account with an empty key can get
     * its original background back.
     */
    private val errorLabelDefaultBackground = errorLabel.background?.constantState
    private val label = view.findViewById<TextView>(R.id.account_list_item_label)
    private val username = view.findViewById<TextView>(R.id.account_list_item_username)

    fun bindAccount(account: VaultAccount) {
        favoriteFlagIcon.visibility = if (account.isFavorite) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        val accountKey = account.key

        label.text = account.key
        username.text = account.secondaryKey

        // An empty key clears the letter and restores the default background.
        if (!TextUtils.isEmpty(accountKey)) {
            // For the key "github" the label shows "G", tinted by a color picked from the whole
            // key.
            val firstLetter = accountKey.substring(0, 1).uppercase(Locale.getDefault())
            errorLabel.text = firstLetter
            errorLabel.setBackgroundColor(IconUtils.pickColorForDomain(context, accountKey))
        } else {
            errorLabel.text = ""
            errorLabel.background = errorLabelDefaultBackground?.newDrawable()
        }

        // Reset before each load so a recycled row does not keep showing the previous account's
        // icon. If loading fails, the letter label stays visible.
        accountIconView.visibility = View.INVISIBLE
        errorLabel.visibility = View.VISIBLE

        // An empty domain falls back to the account label when building the icon URL.
        val domain = if (TextUtils.isEmpty(account.domain)) {
            account.label
        } else {
            IconUtils.normalizeDomain(account.domain)
        }

        GlideImageLoader(context)
            .setUrl(IconUtils.getIconUrl(domain))
            .setCallback(object : ImageLoadCallback {
                override fun onResourceReady(bitmap: Bitmap?) {
                    accountIconView.visibility = View.VISIBLE
                    errorLabel.visibility = View.GONE
                }

                override fun onLoadFailed() {
                    accountIconView.visibility = View.INVISIBLE
                }
            }).loadInto(accountIconView)

        itemView.setOnClickListener {
            // With a null listener the tap does nothing.
            listener?.onAccountClick(account)
        }
    }
}
