/*
 * Shows a credential's current version followed by its past versions in a RecyclerView list.
 * updateHistory fills the backing list and asks for a full refresh. onCreateViewHolder inflates a
 * cell, and onBindViewHolder passes the credential at that position to the holder's bind, which
 * fills the title, password and status line and wires the two cell actions.
 */
package app.accounthistory.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.account.Credential
import app.rateme.RateMeManager
import app.sort.DateComparator

import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.ui.textView.SupportedActions
import com.brarilia.passwordmanager.ui.textView.TitledTextView
import com.brarilia.passwordmanager.utils.DateHelper

class AccountHistoryAdapter : RecyclerView.Adapter<AccountHistoryAdapter.AccountHistoryViewHolder>() {

    /**
     * Backing list read by getItemCount and onBindViewHolder; only updateHistory changes it, so
     * the order built there is the on-screen order.
     */
    private val items = mutableListOf<Credential>()
    private val app = PManagerApplication.instance

    override fun onBindViewHolder(holder: AccountHistoryViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountHistoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.accounthistory_accountcell, parent, false)
        return AccountHistoryViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    fun updateHistory(accountHistoryList: MutableList<Credential>, current: Credential) {
        // Sorts the caller's list in place with DateComparator before copying, so the caller sees
        // the new order too.
        accountHistoryList.sortWith(DateComparator())

        items.clear()
        // current goes in first, so it always sits at position 0 ahead of the sorted history,
        // whatever its own date.
        items.add(current)
        items.addAll(accountHistoryList)
        notifyDataSetChanged()
    }

    inner class AccountHistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val passwordView: TitledTextView = itemView.findViewById(R.id.accounthistory_cell_passwordView)
        val statusView: TextView = itemView.findViewById(R.id.accountHistory_cell_textView_status)

        fun bind(accountHistory: Credential) {
            passwordView.title = accountHistory.title
            passwordView.text = accountHistory.password
            // The status follows the isCurrent flag, not the position: the current credential
            // shows the tooltip string, the others their createdAt date in medium format.
            if (accountHistory.isCurrent) {
                statusView.text = app.getString(R.string.Form_Tooltip_CurrentActive)
            } else {
                statusView.text = DateHelper.formatDateMedium(app, accountHistory.createdAt)
            }

            // Both actions only count a delightful action for RateMeManager; the view argument is
            // not used.
            passwordView.configureFirstAction(SupportedActions.SHOW_PASSWORD) { onShowPasswordClick(it) }
            passwordView.setSecondCopyAction(R.string.Action_CopyToClipboard) { onWarningClick(it) }
        }

        private fun onShowPasswordClick(view: View) {
                RateMeManager.incrementDelightfulActions()
        }

        private fun onWarningClick(view: View) {
                RateMeManager.incrementDelightfulActions()
        }
    }
}
