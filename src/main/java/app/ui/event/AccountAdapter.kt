/*
 * Shows a mixed list of LayoutBinder rows in a RecyclerView. Each row's layout resource serves
 * both as its view type and as the layout inflated for it, so rows with the same layout share
 * recycled holders. Taps go to one optional listener together with the row tapped.
 */
package app.ui.event

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows of the overlay fill dialogs. Each row is a LayoutBinder: its layoutRes is the view type,
 * bind looks its views up and unbind fills them.
 */
class AccountAdapter(private val context: Context) : RecyclerView.Adapter<AccountAdapter.ViewHolder>() {

    fun interface OnItemClickListener {
        fun onItemClick(item: LayoutBinder)
    }

    private val items = mutableListOf<LayoutBinder>()
    private var listener: OnItemClickListener? = null

    fun clearItems() = items.clear()

    fun addItems(rows: List<Any>) {
        // Entries that are not LayoutBinder are dropped without notice.
        items.addAll(rows.filterIsInstance<LayoutBinder>())
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].layoutRes

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Both run on every bind, recycled views included, and unbind relies on the views bind
        // looked up.
        item.bind(context, holder.itemView)
        item.unbind(context, holder.itemView)
        // The listener is read at tap time, so one set after binding still receives clicks.
        holder.itemView.setOnClickListener { listener?.onItemClick(item) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
