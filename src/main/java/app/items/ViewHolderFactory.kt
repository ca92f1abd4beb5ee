package app.items

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * One factory per holder type VH, registered by Int id in FactoryRegistry.
 */
interface ViewHolderFactory<VH : RecyclerView.ViewHolder> {

    /**
     * will create the [VH] for the current item
     * */
    fun createViewHolder(parent: ViewGroup): VH
}
