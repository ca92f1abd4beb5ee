/*
 * Binds one swipeable account row. The base holder fills the shared label, icon and favorite
 * state, and this class adds a second text line, a relative date chosen by the active sort option,
 * and an attachment marker. Swiping reveals two button groups whose icons copy the password or
 * username, toggle the favorite, open the account in a browser, or ask before deleting. bind must
 * run for each account the holder shows, because it re-tags the front layout, re-attaches the
 * swipe handling and rebuilds the click listeners around that account.
 */
package com.brarilia.passwordmanager.accounts.adapters

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.account.VaultAccount
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.utils.DateHelper as DateTimeUtils
import com.brarilia.passwordmanager.utils.SwipeRevealTouchListener
import com.brarilia.passwordmanager.utils.sortingFilteringUtils.SortingOptionsAccounts
import listener.NoteEventListener
import ui.option.SettingOption

/**
 * The list listener is also passed up as the base holder's ChangeListener, so a tap on the row and
 * taps on the swipe buttons report to the same object.
 */
class AccountActionsViewHolder(
    view: View,
    private val context: Context,
    private val accountListListener: NoteEventListener,
    private var swipeDrawerHandler: SwipeRevealTouchListener,
    private val deleteAccountListener: ((VaultAccount) -> Unit)?,
    private val favoriteListener: () -> Unit,
) : AccountViewHolder(view, context, accountListListener) {

    val usernameField: TextView = view.findViewById(R.id.account_list_item_username)
    val creationDate: TextView = view.findViewById(R.id.tvTimeSpan)

    val frontLayout: View = view.findViewById(R.id.account_front_layout)

    val rightButtonGroup: LinearLayout = view.findViewById(R.id.button_group_right)
    val leftButtonGroup: LinearLayout = view.findViewById(R.id.button_group_left)

    val copyPasswordIcon: ImageView = view.findViewById(R.id.copy_password_iv)
    val copyUsernameIcon: ImageView = view.findViewById(R.id.copy_username_iv)
    val toggleFavoriteIcon: ImageView = view.findViewById(R.id.toggle_favorite_iv)
    val openInBrowserIcon: ImageView = view.findViewById(R.id.open_in_browser_iv)
    val deleteAccountIcon: ImageView = view.findViewById(R.id.delete_account_iv)

    /**
     * Same view id as the flag the base holder sets in bindAccount; it is kept here so the
     * favorite toggle can update the flag without a rebind.
     */
    private val favoriteFlagIcon = view.findViewById<ImageView>(R.id.favorite_flag_iv)
    private val ivAttachment = view.findViewById<ImageView>(R.id.ivAttachment)

    fun bind(
        account: VaultAccount,
        sortingOption: SettingOption,
        hasAttachment: Boolean
    ) {
        bindTimeSpan(account, sortingOption.typeId)
        bindAccount(account)
        frontLayout.tag = account
        // usernameField is the same view that bindAccount fills with secondaryKey, so this
        // assignment must come after that call to take effect. An empty email shows the username
        // instead.
        usernameField.text = if (TextUtils.isEmpty(account.email)) {
            account.username
        } else {
            account.email
        }
        // Uses the same two colors as the toggle handler, so a freshly bound row and a
        // just-toggled row look alike.
        val favoriteFlagColor = if (account.isFavorite) {
            ContextCompat.getColor(context, 2131100069);
        } else {
            ContextCompat.getColor(context, 2131099900);
        }
        toggleFavoriteIcon.setBackgroundColor(favoriteFlagColor)

        // Runs on every bind, so the swipe handling is attached to these three views whichever
        // account the recycled holder showed before.
        swipeDrawerHandler.attachListenersWithCallback(
            frontLayout,
            rightButtonGroup,
            leftButtonGroup
        )
        // Listeners are rebuilt here so their lambdas capture this account; old ones would act on
        // the account a recycled holder showed earlier.
        setClickListeners(account)
        ivAttachment.visibility = if (hasAttachment) View.VISIBLE else View.GONE
    }

    /**
     * Picks which date the row shows from the sort option's typeId. LastUsed falls back from
     * lastUsedTime to modifiedAt to creationDate: with lastUsedTime empty and modifiedAt set,
     * modifiedAt is shown. Any option not matched blanks the text.
     */
    fun bindTimeSpan(account: VaultAccount, selectedSortingOption: Int) {
        when (selectedSortingOption) {
            SortingOptionsAccounts.SortingAccountOptionEnum.LastUsed.typeId -> {
                val lastUsedDate = when {
                    account.lastUsedTime.isNotEmpty() -> account.lastUsedTime
                    account.modifiedAt.isNotEmpty() -> account.modifiedAt
                    else -> account.creationDate
                }
                creationDate.text = DateTimeUtils.formatRelativeTime(lastUsedDate)
            }

            SortingOptionsAccounts.SortingAccountOptionEnum.LastModified.typeId -> {
                val modifiedDate = when {
                    account.modifiedAt.isNotEmpty() -> account.modifiedAt
                    else -> account.creationDate
                }
                creationDate.text = DateTimeUtils.formatRelativeTime(modifiedDate)
            }

            SortingOptionsAccounts.SortingAccountOptionEnum.DateCreated.typeId -> {
                creationDate.text = DateTimeUtils.formatRelativeTime(account.creationDate)
            }

            else -> {
                creationDate.text = ""
            }
        }
    }

    fun setClickListeners(account: VaultAccount) {
        // One listener serves all five icons and dispatches by view id. Every action except delete
        // ends with resetSwipe; delete opens the dialog and leaves the row as it is.
        val clickListener = View.OnClickListener { v ->
            when (v.id) {
                R.id.copy_password_iv -> {
                    accountListListener.onCopyPassword(account)
                    resetSwipe();
                }
                R.id.copy_username_iv -> {
                    accountListListener.onCopyUsername(account)
                    resetSwipe();
                }
                R.id.toggle_favorite_iv -> {
                    accountListListener.onToggleFavorite(account)
                    // isFavorite is read after onToggleFavorite returns, so the flag and color
                    // show whatever that listener left on this account object.
                    if (account.isFavorite) {
                        favoriteFlagIcon.visibility = View.VISIBLE
                        toggleFavoriteIcon.setBackgroundColor(
                            ContextCompat.getColor(context, 2131100069)
                        )
                    } else {
                        favoriteFlagIcon.visibility = View.INVISIBLE
                        toggleFavoriteIcon.setBackgroundColor(
                            ContextCompat.getColor(context, 2131099900)
                        )
                    }
                    favoriteListener.invoke()
                    resetSwipe();
                }
                R.id.open_in_browser_iv -> {
                    accountListListener.onOpenInBrowser(account)
                    resetSwipe();
                }
                R.id.delete_account_iv -> {
                    showDeleteDialog(account)
                }
            }
        }
        openInBrowserIcon.setOnClickListener(clickListener)
        copyUsernameIcon.setOnClickListener(clickListener)
        copyPasswordIcon.setOnClickListener(clickListener)
        toggleFavoriteIcon.setOnClickListener(clickListener)
        deleteAccountIcon.setOnClickListener(clickListener)
    }

    fun showDeleteDialog(account: VaultAccount) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(2131886409)
        builder.setCancelable(true)
        builder.setMessage(2131886650)
        // Both callbacks run only on confirmation. onDeleteConfirmed is still called when
        // deleteAccountListener is null. Cancel or dismiss does nothing.
        builder.setPositiveButton(context.getString(2131886649)) { _, _ ->
            deleteAccountListener?.invoke(account)
            accountListListener.onDeleteConfirmed(account)
        }
        builder.setNegativeButton(com.lanretro.idsc.api.R.string.cancel, null)
        builder.show()
    }

    /**
     * Repeats the attach call that bind makes on the same three views; each non-delete action
     * calls it after reporting.
     */
    fun resetSwipe() {
        swipeDrawerHandler.attachListenersWithCallback(
            frontLayout,
            rightButtonGroup,
            leftButtonGroup
        )
    }
}
