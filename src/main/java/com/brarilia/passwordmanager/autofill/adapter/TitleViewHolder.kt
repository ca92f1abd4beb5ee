/*
 * List row holder that sets its title TextView once, at construction, from a string resource
 * formatted with the given domain name, which may be null.
 */
package com.brarilia.passwordmanager.autofill.adapter

import android.view.View
import android.widget.TextView
import androidx.media.R
import androidx.recyclerview.widget.RecyclerView

/**
 *  Title view holder for autofill recycler view
 *
 */
class TitleViewHolder(view: View, domainName: String?) : RecyclerView.ViewHolder(view) {

    private val titleView: TextView = view.findViewById(R.id.title)

    init {
        titleView.text =
            view.context.getString(2131886965, domainName)
    }
}
