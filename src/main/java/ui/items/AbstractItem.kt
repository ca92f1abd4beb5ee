/*
 * Base for adapter items: the lifecycle hooks do nothing, bindView copies isSelected onto the row
 * view, and equality depends on the runtime class and identifier.
 */
package ui.items

import androidx.annotation.CallSuper
import androidx.recyclerview.widget.RecyclerView
import app.items.AdapterItem
import app.items.ViewHolderFactory

abstract class AbstractItem<VH : RecyclerView.ViewHolder> : AdapterItem<VH> {
    override open var identifier: Long = -1

    open var isSelected: Boolean = false
    override var isEnabled: Boolean = true
    var isSelectable: Boolean = true
    var parentAdapter: ViewHolderFactory<VH>? = null

    override fun attachToWindow(holder: VH) {
        // NO-OP
    }

    override fun detachFromWindow(holder: VH) {
        // NO-OP
    }

    /**
     * Throws if parentAdapter was never set; AbstractLayoutItem overrides this to fall back to
     * itself.
     */
    override fun getViewHolderFactory(): ViewHolderFactory<VH> {
        return parentAdapter!!
    }

    override fun unbindView(holder: VH) {
        // NO-OP
    }

    override fun failedToRecycle(holder: VH): Boolean {
        return false
    }

    @CallSuper
    override fun bindView(holder: VH, payloads: List<Any>) {
        holder.itemView.isSelected = isSelected
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Instances of different subclasses never compare equal, while two of the same class with
        // the default identifier -1 do; hashCode uses only identifier, so it stays consistent with
        // equals.
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val that = other as? AbstractItem<*>
        return identifier == that?.identifier
    }

    override fun hashCode(): Int {
        return identifier.hashCode()
    }

}
