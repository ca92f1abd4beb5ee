package ui.items

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import app.items.ViewHolderFactory

/**
 * Provides boilerplate-eliminating methods for AdapterItem implementations
 * that merely use a {@link View} inflated from a {@link LayoutRes} for all
 * view creation.
 */
abstract class AbstractLayoutItem<VH : RecyclerView.ViewHolder> : AbstractItem<VH>(), ViewHolderFactory<VH> {
    /**
     * The item is its own factory, and every call inflates a new view from getLayoutRes().
     */
    override fun getViewHolderFactory(): ViewHolderFactory<VH> = parentAdapter ?: this

    override fun createViewHolder(parent: ViewGroup): VH {
        return newViewHolder(inflateItemView(parent.context, parent))
    }

    /**
     * Layout resource of the view.
     * @return the layout resource id
     */
    @LayoutRes
    abstract fun getLayoutRes(): Int

    /**
     * Instantiate a new holder for this item.
     * @param view the inflated item layout.
     * @return the new view holder
     */
    abstract fun newViewHolder(view: View): VH

    open fun inflateItemView(ctx: Context, parent: ViewGroup?): View {
        val inflater = LayoutInflater.from(ctx)
        // The parent supplies layout params only. attachToRoot is false because RecyclerView adds
        // the view itself.
        return inflater.inflate(getLayoutRes(), parent, false)
    }
}
