/*
 * Adapts selectable filter options for a spinner-style view. The closed view (getView) is compact:
 * it shows the option's value on one line with a down arrow. Dropdown rows show displayName on up
 * to two lines. The adapter keeps its own items list alongside ArrayAdapter's internal list.
 * createView reads items by position, so setFilterOptions refills both lists to keep positions
 * aligned.
 */
package com.brarilia.passwordmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.utils.IconUtils
import ui.option.Selectable

class FilterOptionAdapter(
    context: Context,
    private val layoutResource: Int,
    objects: MutableList<Selectable>
) : ArrayAdapter<Selectable>(context, layoutResource, objects) {

    /**
     * createView indexes this list rather than getItem, so it must hold the same entries, in the
     * same order, as the ArrayAdapter list.
     */
    private val items = mutableListOf<Selectable>()
    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    init {
        items.addAll(objects)
    }

    fun setFilterOptions(filterOptions: List<Selectable>) {
        items.clear()
        items.addAll(filterOptions)
        // The ArrayAdapter's own list is refilled as well, so getCount and getItem agree with
        // items.
        clear()
        addAll(items)
        notifyDataSetChanged()
    }

    class ViewHolder {
        var label: TextView? = null
    }

    fun createView(
        position: Int,
        convertView: View?,
        compact: Boolean = false
    ): View {
        val view: View
        val holder: ViewHolder
        // With no recycled view, the layout is inflated and its label is cached in a ViewHolder
        // tag. Later recycles read the tag and skip findViewById.
        if (convertView == null) {
            // Inflate the view
            view = inflater.inflate(layoutResource, null)

            // Store views in view holder object
            holder = ViewHolder()
            holder.label = view.findViewById(R.id.selectedFilter)

            // Set tag for recycling
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        if (compact) {
            holder.label?.text = items[position].value
            val img = IconUtils.getDrawableById(context, R.drawable.ic_arrow_down)
            holder.label?.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null)
            holder.label?.maxLines = 1
        } else {
            holder.label?.maxLines = 2
            holder.label?.text = items[position].displayName
        }
        return view
    }

    override fun getDropDownView(
        position: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        // Dropdown rows use the full two-line form with displayName.
        return createView(position, convertView)
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // The selected item view uses the compact form.
        return createView(position, convertView, true)
    }
}
