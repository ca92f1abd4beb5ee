/*
 * Shows a list of accounts with their security status in a RecyclerView, where one adapter holds
 * the data and an inner view holder draws each row for a fixed ListType. updateAccounts replaces
 * and sorts the list, setAccountList sets the filter flag and the selection, and removeAccount
 * drops one entry; each of these refreshes the whole list. Each row gets its initials or icon, a
 * status label or tinted icon, and an action control. A single swipe handler is attached to every
 * row, and its tap callback reports a selection through the listener. Ignore and action taps are
 * also reported through the listener.
 */
package accountlist

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import app.image.ImageLoadCallback
import app.image.GlideImageLoader
import app.securitystatus.AccountSecurityStatus
import app.sort.KeyComparator
import app.util.compare.Comparisons
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.securityStatus.fragments.ListType
import com.brarilia.passwordmanager.utils.AppUtils
import com.brarilia.passwordmanager.utils.IconUtils
import com.brarilia.passwordmanager.utils.SwipeRevealTouchListener
import com.brarilia.passwordmanager.utils.passwordUtils.PasswordStrength
import java.util.Collections
import java.util.Locale

internal class AccountListAdapter(
    private val context: Context,
    private val listType: ListType,
    var isUseFilter: Boolean = false,
) :
    RecyclerView.Adapter<AccountListAdapter.AccountViewHolder>(),
    SwipeRevealTouchListener.SwipeClickCallback {
    /**
     * Backing rows in display order; updateAccounts fills it and sorts it, and removeAccount
     * removes one entry from it.
     */
    private val accounts: MutableList<AccountSecurityStatus> = mutableListOf()
    /**
     * When the filter is off, this selection decides which swiped rows may be reported and which
     * rows sort first. updateAccounts sets it to null when the filter is on.
     */
    var selectedAccounts: List<AccountSecurityStatus>? = null

    /**
     * Each holder copies this value when it is created, so assign it before rows are created; a
     * later assignment does not reach holders that already exist.
     */
    var listener: AccountActionListener? = null

    /**
     * One handler instance is shared by every row and gets its tap callbacks back through
     * onSwipeItemClick.
     */
    private val swipeHandler = SwipeRevealTouchListener(context, this)

    /**
     * The row's tag is the account that bind stored on rowView.
     */
    override fun onSwipeItemClick(view: View?) {
        val account = view?.tag as AccountSecurityStatus
        // With the filter off, only accounts whose key matches an entry in selectedAccounts are
        // reported, so a null selection blocks every tap. With the filter on, every tap is
        // reported.
        if (!isUseFilter && selectedAccounts?.firstOrNull { account.accountKey == it.accountKey } == null) {
            return
        }
        listener?.onAccountSelected(account.accountKey, listType)
    }


    /**
     * The position is captured by the ignore click handler inside bind.
     */
    override fun onBindViewHolder(viewHolder: AccountViewHolder, position: Int) =
        viewHolder.bind(accounts[position], position)

    override fun getItemCount() = accounts.size

    /**
     * viewType is ignored, so every row inflates the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        AccountViewHolder(
            context,
            listType,
            LayoutInflater.from(context).inflate(R.layout.list_item_security_payment_account, parent, false),
            swipeHandler, listener
        )

    /**
     * Matches the first account with this key and does nothing if there is no match.
     */
    fun removeAccount(id: String) {
        val index = accounts.indexOfFirst { it.accountKey == id }
        if (index != -1) {
            accounts.removeAt(index)
            notifyDataSetChanged()
        }
    }

    /**
     * The lateinit fields are assigned only by the secondary constructor, so building a holder
     * with the view alone and then binding it throws UninitializedPropertyAccessException.
     */
    inner class AccountViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        lateinit var context: Context
        lateinit var listType: ListType
        var swipeHandler: SwipeRevealTouchListener? = null
        var listener: AccountActionListener? = null

        val titleText: TextView = view.findViewById(R.id.text_title)
        val subtitleText: TextView = view.findViewById(R.id.text_time)

        val statusText: TextView = view.findViewById(R.id.text_status)
        val statusIcon: ImageView = view.findViewById(R.id.image_status_icon)

        val initialsText: TextView = view.findViewById(R.id.text_initials)
        val accountIcon: ImageView = view.findViewById(R.id.image_icon)

        val rowView: View = view.findViewById(R.id.row_layout)
        val actionLayout: LinearLayout = view.findViewById(R.id.action_layout)
        val actionText: TextView = view.findViewById(R.id.text_action)
        val actionButton: ImageButton = view.findViewById(R.id.btn_action)


        constructor(
            context: Context,
            listType: ListType,
            view: View,
            swipeHandler: SwipeRevealTouchListener,
            listener: AccountActionListener?
        ) : this(view) {
            this.context = context
            this.listType = listType
            this.swipeHandler = swipeHandler
            this.listener = listener
        }


        /**
         * Binds in a fixed order: name and username, then initials or icon, then status. After
         * that it stores the tag and attaches the swipe listeners, which read the tag.
         */
        fun bind(account: AccountSecurityStatus, position: Int) {
            titleText.text = account.accountName
            subtitleText.text = account.username

            bindInitials(account)

            bindByListType(account)

            rowView.tag = account
            swipeHandler?.attachListeners(rowView, actionLayout)
            actionText.setOnClickListener {
                account.ignoreCurrentWarnings()
                // Redraws this row so the label and status reflect the account's updated state.
                // The position is the one from bind time, not a value looked up now.
                notifyItemChanged(position)
                listener?.onAccountIgnoreToggled(account)
            }
        }


        /**
         * Rows with no warning, and every row while the filter is on, use the list-type view. Rows
         * with a warning show their highest-priority warning plus an Ignore or View label.
         */
        private fun bindByListType(account: AccountSecurityStatus) {
            if (!account.hasAnyWarning() || isUseFilter) {
                showByType(account)
            } else {
                bindStatusByType(account)
                showActionLabel(account.isFullyIgnored)
            }
        }

        /**
         * ListType values not listed here leave the status views as they were from this holder's
         * previous bind.
         */
        private fun showByType(account: AccountSecurityStatus) {
            when (listType) {
                ListType.BREACHED_ACCOUNTS -> showBreachStatus(account)
                ListType.UNSAFE_WEBSITES -> showUnsafeWebsite(account)
                ListType.PASSWORD_STRENGTH -> showPasswordStrength(account.passwordStrength, account.isFullyIgnored)
                ListType.REUSED_PASSWORD -> showReusedStatus(account.isFullyIgnored)
                ListType.IGNORED_ACCOUNTS -> showIgnoredStatus(account.isFullyIgnored)
                ListType.BREACHED_UNKNOWN -> showUnknownStatus(account)
                else -> {}
            }
        }


        /**
         * The icon gets the alert tint only when primaryBreach exists and isAlert() is true; a
         * null breach gets the moderate tint.
         */
        private fun showBreachStatus(account: AccountSecurityStatus) {
            showIconStatus(account.primaryBreach?.isAlert() == true, R.drawable.ic_breach, account.isFullyIgnored)
        }

        /**
         * Both views are hidden first so a recycled row does not show the previous account's
         * image.
         */
        private fun bindInitials(account: AccountSecurityStatus) {
            val name = account.accountName
            // When domain is empty, the account name is used to build the icon URL.
            val domain = (if (TextUtils.isEmpty(account.domain)) name else IconUtils.normalizeDomain(account.domain))

            initialsText.visibility = View.INVISIBLE
            accountIcon.visibility = View.INVISIBLE

            if (name.isNotEmpty()) {
                val initials = name.substring(0, 1).uppercase(Locale.getDefault())
                // The colour is chosen from the account name, not from the normalized domain.
                val color = IconUtils.pickColorForDomain(context, name)

                initialsText.text = initials
                initialsText.setBackgroundColor(color)
                initialsText.visibility = View.VISIBLE
            }

            // If the load succeeds, the icon replaces the initials. If it fails, the icon is
            // hidden and the initials stay as set above; with an empty name, nothing is shown.
            val loader = GlideImageLoader(context)
                .setUrl(IconUtils.getIconUrl(domain))
                .setCallback(object : ImageLoadCallback {
                    override fun onResourceReady(bitmap: Bitmap?) {
                        accountIcon.visibility = View.VISIBLE
                        initialsText.visibility = View.INVISIBLE
                    }

                    override fun onLoadFailed() {
                        accountIcon.visibility = View.INVISIBLE
                    }
                })

            loader.loadInto(accountIcon)
        }


        /**
         * Shows the text action in place of the image button: View for fully ignored accounts,
         * Ignore otherwise.
         */
        private fun showActionLabel(isFullyIgnored: Boolean) {
            val text = if (isFullyIgnored) R.string.security_action_view
            else R.string.security_action_ignore
            actionText.text = context.getString(text)
            actionText.visibility = View.VISIBLE
            actionButton.visibility = View.GONE
        }

        /**
         * For an account that is not fully ignored, both status views are hidden and the action
         * controls are left as they were.
         */
        private fun showIgnoredStatus(isFullyIgnored: Boolean) {
            if (isFullyIgnored) {
                showStatusText(
                    context.getString(R.string.ignored),
                    ContextCompat.getColor(context, R.color.security_text_moderate)
                )
                showActionLabel(isFullyIgnored)
            } else {
                statusText.visibility = View.GONE
                statusIcon.visibility = View.GONE
            }
        }

        /**
         * Shows the image button in place of the text action, and a tap on it reports the account
         * key.
         */
        fun showUnknownStatus(account: AccountSecurityStatus) {
            actionText.visibility = View.GONE
            actionButton.visibility = View.VISIBLE
            actionButton.setOnClickListener { listener?.onAccountAction(account.accountKey) }
            showStatusText(
                context.getString(R.string.other),
                ContextCompat.getColor(context, R.color.security_text_moderate)
            )
        }

        /**
         * Example: if strength is null and the account is not ignored, the row shows empty text in
         * the moderate colour. A non-null strength supplies both the label and the colour.
         */
        private fun showPasswordStrength(strength: PasswordStrength?, isFullyIgnored: Boolean) {
            var textColor = ContextCompat.getColor(context, R.color.security_text_moderate)
            val statusText = if (isFullyIgnored) {
                context.getString(R.string.ignored)
            } else strength?.getLabel(context).orEmpty()

            if (!isFullyIgnored && strength != null) {
                textColor = strength.getColor(context)
            }

            showStatusText(statusText, textColor)
            showActionLabel(isFullyIgnored)
        }

        private fun showReusedStatus(isFullyIgnored: Boolean) {
            val statusText =
                if (isFullyIgnored) context.getString(R.string.ignored)
                else context.getString(R.string.reused)
            val textColor = if (isFullyIgnored) {
                ContextCompat.getColor(context, R.color.security_text_moderate)
            } else IconUtils.getColorById(context, R.color.security_status_reused)
            showStatusText(statusText, textColor)
            showActionLabel(isFullyIgnored)
        }

        /**
         * Fully ignored accounts show Ignored text instead of the icon.
         */
        private fun showIconStatus(isAlert: Boolean, iconId: Int, isFullyIgnored: Boolean) {
            if (isFullyIgnored) {
                showStatusText(
                    context.getString(R.string.ignored),
                    ContextCompat.getColor(context, R.color.security_text_moderate)
                )
            } else {
                statusIcon.visibility = View.VISIBLE
                statusText.visibility = View.GONE

                statusIcon.setImageResource(iconId)
                val tintId = if (isAlert) R.color.security_icon_alert else R.color.security_icon_moderate
                // mutate() gives this row its own drawable state, so the tint is not shared with
                // other users of the same drawable resource.
                DrawableCompat.setTint(
                    statusIcon.drawable.mutate(),
                    ContextCompat.getColor(PManagerApplication.instance, tintId)
                )
            }
        }

        /**
         * The status icon and status text are kept mutually exclusive: showing one hides the
         * other.
         */
        private fun showStatusText(statusText: String, textColor: Int) {
            statusIcon.visibility = View.GONE
            this.statusText.visibility = View.VISIBLE

            this.statusText.text = statusText
            this.statusText.setTextColor(textColor)
        }

        private fun showUnsafeWebsite(account: AccountSecurityStatus) {
            // A null aucAlert counts as no alert.
            showIconStatus(account.aucAlert == true, R.drawable.ic_insecure_website, account.isFullyIgnored)
        }

        /**
         * Picks the first warning that matches, in this order: breach, weak password, reuse,
         * insecure HTTP. For example, an account that is both weak and reused shows strength. If
         * none matches, the status views are not changed.
         */
        fun bindStatusByType(it: AccountSecurityStatus) {
            if (it.hasPasswordBreach() || it.accountBreach != null || it.websiteBreach != null) {
                showBreachStatus(it)
            } else if (it.isPasswordWeak) {
                showPasswordStrength(it.passwordStrength, it.isFullyIgnored)
            } else if (it.reused == true) {
                showReusedStatus(it.isFullyIgnored)
            } else if (it.insecureHttp == true) {
                showUnsafeWebsite(it)
            }
        }
    }

    interface AccountActionListener {
        fun onAccountSelected(accountKey: String, listType: ListType)
        fun onAccountIgnoreToggled(account: AccountSecurityStatus)
        fun onAccountAction(accountKey: String)
    }

    /**
     * The rows are not re-sorted here, so the selection order takes effect only on the next
     * updateAccounts call.
     */
    fun setAccountList(isUseFilter: Boolean, selectedAccounts: List<AccountSecurityStatus>?) {
        this.isUseFilter = isUseFilter
        this.selectedAccounts = selectedAccounts
        notifyDataSetChanged()
    }

    fun updateAccounts(list: Set<AccountSecurityStatus>?) {
        accounts.clear()
        // A null set leaves the list empty, and the change is notified before returning.
        if (list == null) {
            notifyDataSetChanged()
            return
        }
        // The list is sorted by KeyComparator first. Kotlin's sortWith is stable, so within each
        // group of the second sort the key order is kept.
        accounts.addAll(list)
        Collections.sort(accounts, KeyComparator())
        // Lists with zero or one entry skip the second sort.
        if (!isUseFilter) {
            if (accounts.size > 1) {
                // Selected accounts (or, with no selection, at-risk accounts) are moved to the front
                accounts.sortWith { o1, o2 ->
                    val hasIgnoredFirst = if (!selectedAccounts.isNullOrEmpty()) !(selectedAccounts?.contains(
                        o1
                    ) ?: true) else !o1.hasAnyWarning()
                    val hasIgnoredSecond = if (!selectedAccounts.isNullOrEmpty()) !(selectedAccounts?.contains(
                        o2
                    ) ?: true) else !o2.hasAnyWarning()
                    Comparisons.compareNullable(hasIgnoredFirst, hasIgnoredSecond)
                }
            }
        } else {
            // The selection is dropped while filtering, so setAccountList must set it again once
            // the filter is turned off.
            selectedAccounts = null
        }

        notifyDataSetChanged()
    }
}
