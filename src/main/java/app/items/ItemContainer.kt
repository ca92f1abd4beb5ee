package app.items

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.IAdapterNotifier

interface ItemContainer<Item: AdapterItem<out RecyclerView.ViewHolder>> {

    /**
     * Read-only list; changes go through setItems and addItems.
     */
    val items: List<Item>

    /**
     * set new list of items this adapter will display
     * this will replace all existing items with the provided list
     * */
    fun setItems(items: List<Item>, notifyChanged: Boolean)

    /**
     * get [Item] at [position]
     * */
    fun get(position: Int): Item

    /**
     * get the size of the underlying list
     * */
    fun size(): Int

    /**
     * Looks up an item's position by its Long identifier.
     */
    fun positionOf(identifier: Long): Int

    fun addItems(items: List<Item>, position: Int, callback: IAdapterNotifier)

}
