package app.items

import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

interface AdapterItem<VH: RecyclerView.ViewHolder> : Identifiable {

    val isEnabled: Boolean

    fun getViewHolderFactory(): ViewHolderFactory<VH>

    @IdRes
    fun getType(): Int

    /**
     * is called everytime the item is bound to display data on the listener
     * @param holder the holder bound to the [Item]
     * @param payloads this [List] can contain specific data for the binding if the
     * binding was invoked by an partial update of the item
     * */
    fun bindView(holder: VH, payloads: List<Any>)

    /**
     * Is called when the view is attached to the window
     * */
    fun attachToWindow(holder: VH)

    /**
     * is called when the view is detached from the window
     * */
    fun detachFromWindow(holder: VH)

    /**
     * Pairs with bindView and receives the same holder type VH.
     */
    fun unbindView(holder: VH)

    /**
     * Is called if the [VH] of this item failed to recycle
     * @param holder the holder failed to recycle
     *
     * @return true if this item's view should be recycled, false otherwise
     * */
    fun failedToRecycle(holder: VH): Boolean

}
