package app.items

import androidx.recyclerview.widget.RecyclerView
import app.adapters.AdapterWrapper

/**
 * that is basically just a list that holds a bunch of [AdapterWrapper]
 * */
interface AdapterList<Item: AdapterItem<out RecyclerView.ViewHolder>> {
    /**
     * Mutable, so holders can add or remove wrappers in place.
     */
    val adapters: MutableList<AdapterWrapper<Item>>
}
