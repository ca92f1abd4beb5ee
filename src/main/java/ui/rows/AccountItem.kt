/*
 * Shows a vault account's key and secondary key in a suggestion row. bind looks up the two text
 * views and unbind fills them, so bind must run first or the lateinit fields throw.
 */
package ui.rows

import android.content.Context
import android.view.View
import android.widget.TextView
import app.account.VaultAccount
import app.ui.event.LayoutBinder
import com.brarilia.passwordmanager.R

class AccountItem(val account: VaultAccount) : LayoutBinder {
    lateinit var tvLabel: TextView
    lateinit var tvEmail: TextView

    override fun bind(context: Context, view: View) {
        tvLabel = view.findViewById(R.id.label)
        tvEmail = view.findViewById(R.id.email_suggestion_item)
    }

    override fun unbind(context: Context, view: View) {
        tvLabel.text = account.key
        tvEmail.text = account.secondaryKey
    }

    override val layoutRes get() = R.layout.suggestions_list_item
}
