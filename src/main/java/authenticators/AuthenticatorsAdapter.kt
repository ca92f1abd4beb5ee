/*
 * Keeps the full authenticator list sorted by service and a filtered copy that the RecyclerView
 * shows. setItems and every query change rebuild the copy and redraw all rows. Each bind generates
 * a fresh code and asks the listener whether a login is linked. Every user action goes to the
 * AuthenticatorActionListener. Without a listener, the scroll request and link markers are
 * skipped.
 */
package authenticators

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.authenticator.model.Authenticator2
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.utils.AppUtils

/**
 * Rows of authenticators with their current code. When shown for autofill, tapping a row picks it;
 * otherwise it opens the authenticator. The search query filters on service and user name.
 */
class AuthenticatorsAdapter(private val context: Context, private val shownForAutofill: Boolean) :
    RecyclerView.Adapter<AuthenticatorsAdapter.ViewHolder>(), SearchView.OnQueryTextListener {

    /**
     * Null until setActionListener, and every call on it is skipped while null.
     */
    private var listener: AuthenticatorActionListener? = null
    /**
     * Source of the rows; items is always derived from it by applyFilter.
     */
    private var allItems: List<Authenticator2> = emptyList()
    private var items: List<Authenticator2> = emptyList()
    /**
     * Kept across setItems so a new list is filtered by the current search.
     */
    private var query = ""

    fun setActionListener(listener: AuthenticatorActionListener) {
        this.listener = listener
    }

    /** Replaces the rows; when selectedId is among them the screen is asked to scroll to it. */
    fun setItems(authenticators: Collection<Authenticator2>, selectedId: String?) {
        // Case-insensitive sort by service. Ties keep the incoming order because sortedBy is
        // stable.
        allItems = authenticators.sortedBy { it.service.lowercase() }
        applyFilter()
        selectedId?.let { id ->
            val position = items.indexOfFirst { it.id == id }
            // The index is taken in the filtered list, so an authenticator hidden by the current
            // query gives -1 and no scroll happens.
            if (position >= 0) listener?.scrollToPositionDelayed(position)
        }
    }

    private fun applyFilter() {
        // For example, query "git" keeps a row with service "GitHub" or user name "gitfan",
        // ignoring case. An empty query shows every row.
        items = if (query.isEmpty()) allItems
        else allItems.filter { it.service.contains(query, true) || it.username.contains(query, true) }
        notifyDataSetChanged()
    }

    /**
     * Returning false leaves submit to the SearchView's default, since filtering already happened
     * on each change.
     */
    override fun onQueryTextSubmit(query: String?): Boolean = false

    override fun onQueryTextChange(newText: String?): Boolean {
        // A null text clears the filter.
        query = newText.orEmpty()
        applyFilter()
        return true
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_authenticator_items_ui, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val authenticator = items[position]
        holder.service.text = authenticator.service
        holder.username.text = authenticator.username
        // The code is generated anew on each bind, so it is only as current as the last rebind.
        holder.code.text = AppUtils.insertSpaceEvery(authenticator.generateCode(), 3)
        // Without a listener the link marker is always hidden.
        holder.linked.visibility = if (listener?.getLinkedAccount(authenticator) != null) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            // The tap's meaning is fixed at construction by shownForAutofill.
            if (shownForAutofill) listener?.onAutofillAuthenticatorClick(authenticator)
            else listener?.onAuthenticatorClick(authenticator)
        }
        holder.copy.setOnClickListener { listener?.copyAuthenticatorCode(authenticator) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val service: TextView = view.findViewById(R.id.tvService)
        val username: TextView = view.findViewById(R.id.tvUsername)
        val code: TextView = view.findViewById(R.id.tvOtpCode)
        val copy: View = view.findViewById(R.id.ivCopyAuthenticator)
        val linked: View = view.findViewById(R.id.ivLinkAccount)
    }
}
