/*
 * List row holder that reports its domain string to a DomainClickListener when the row's view is
 * clicked.
 */
package com.brarilia.passwordmanager.autofill.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 *  Domain view holder for autofill recycler view
 *
 */
class DomainViewHolder(
    view: View,
    private val domain: String,
    private val listener: DomainClickListener
) : RecyclerView.ViewHolder(view) {
    init {
        // The domain is bound once at construction, so every click on this holder reports that
        // same string.
        view.setOnClickListener { listener.onDomainClick(domain) }
    }
}
