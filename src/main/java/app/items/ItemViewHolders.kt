package app.items

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * View holders that bind their own item: the adapter hands each holder its item on bind and
 * unbind.
 */
object ItemViewHolders {
    abstract class ViewHolder<Item>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bindView(item: Item, payloads: List<Any>)

        abstract fun unbindView(item: Item)
    }
}
