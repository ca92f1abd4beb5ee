/*
 * Adapter fed with Model values; setNewList defaults notifyChanged to false and returns a
 * ModelAdapter for chained calls.
 */
package app.items

import androidx.recyclerview.widget.RecyclerView

interface ModelAdapter<Model, Item: AdapterItem<out RecyclerView.ViewHolder>> : ItemAdapter<Item> {

    fun setNewList(items: List<Model>, notifyChanged: Boolean = false): ModelAdapter<Model, Item>

}
