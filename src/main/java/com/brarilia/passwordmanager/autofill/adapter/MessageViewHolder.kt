/*
 * List row holder that sets its title TextView once, at construction, from a string resource given
 * as a numeric id.
 */
package com.brarilia.passwordmanager.autofill.adapter

import android.view.View
import android.widget.TextView
import androidx.media.R
import androidx.recyclerview.widget.RecyclerView

/**
 *  Message view holder for autofill recycler view
 *
 */
class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * The view must contain a TextView with this id, or the non-null property cannot be set and
     * construction fails.
     */
    private val titleView: TextView = view.findViewById(R.id.title)

    init {
        titleView.text = view.context.getString(2131887148)
    }

}
