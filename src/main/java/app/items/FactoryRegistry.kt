/*
 * Maps integer ids to view holder factories, with register, unregister and indexed lookup.
 */
package app.items

import androidx.recyclerview.widget.RecyclerView

interface FactoryRegistry<F: ViewHolderFactory<out RecyclerView.ViewHolder>> {
    fun add(id: Int, factory: F): Boolean
    fun remove(id: Int): Boolean
    operator fun get(id: Int): F
}
