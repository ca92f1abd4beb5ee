/*
 * Shows drawer items in a RecyclerView. Position 0 always uses the header layout and is never
 * bound. Every other position binds features[position] into a row with a title, icon, badge count
 * and click action. Because the count equals features.size, features[0] has no visible row; the
 * header takes its slot.
 */
package com.brarilia.passwordmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.main.DrawerItem
import com.brarilia.passwordmanager.utils.IconUtils

class FeatureAdapter(
    private val context: Context,
    private val features: List<DrawerItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = features.size

    override fun getItemViewType(position: Int): Int {
        // View type 0 is the header and 1 is a feature row. These values must match the branches
        // in onCreateViewHolder.
        return if (position == 0) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return if (viewType == 0) {
            HeaderViewHolder(inflater.inflate(R.layout.header_item, parent, false))
        } else {
            FeatureViewHolder(inflater.inflate(R.layout.drawer_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header holders are skipped because they have no data to bind.
        if (holder is FeatureViewHolder) {
            holder.bind(features[position])
        }
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class FeatureViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = itemView.findViewById(R.id.tvTitle)
        private val count: TextView = itemView.findViewById(R.id.tvCount)
        private val icon: ImageView = itemView.findViewById(androidx.media.R.id.icon)

        fun bind(feature: DrawerItem) {
            title.text = feature.name
            icon.setImageDrawable(
                IconUtils.getDrawableById(itemView.context, feature.iconRes)
            )
            // A null badge sets empty text, so a recycled row does not keep an old count.
            count.text = feature.badgeCount?.toString() ?: ""
            // The listener is set again on every bind, so a recycled row runs its current item's
            // action. A null action makes the click do nothing.
            itemView.setOnClickListener {
               feature.action?.invoke()
            }
        }
    }
}
