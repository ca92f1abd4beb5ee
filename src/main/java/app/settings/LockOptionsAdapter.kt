/*
 * Supplies the rows of a lock-option spinner from the list of LockOptions values, building each
 * row from one inflated layout. Both the collapsed view and the dropdown rows go through bindView,
 * which reuses a recycled view through its ViewHolder tag and then styles the row for its role.
 */
package app.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.settings.LockOptions
import com.brarilia.passwordmanager.utils.IconUtils
import ui.option.Selectable

class LockOptionsAdapter(context: Context, private val layoutResource: Int) :
    ArrayAdapter<Selectable>(context, layoutResource) {
    /**
     * Read once at construction; the row count and row text come from this list, not from items
     * added to the ArrayAdapter.
     */
    private var options : List<LockOptions.LockOptionsEnum> = LockOptions.getOptions()

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    private class ViewHolder {
        internal var textView: TextView? = null
    }

    override fun getCount(): Int {
        return options.size
    }

    /**
     * isActionBar selects the collapsed-spinner style: one line, a trailing arrow and white text;
     * otherwise the row allows two lines. A view passed in must carry the ViewHolder tag set here
     * when it was first inflated.
     */
    fun bindView(position: Int, view: View?, isActionBar: Boolean = false) : View {
        val holder: ViewHolder
        var convertView = view
        if (convertView == null) {
            convertView = inflater.inflate(layoutResource, null)
            holder = ViewHolder()
            holder.textView = convertView.findViewById(R.id.list_item_lock_options)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        if (isActionBar){
            holder.textView?.text = options[position].toString()
            holder.textView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_spinner_arrow, 0)
            holder.textView?.maxLines = 1
            holder.textView?.setTextColor(IconUtils.getColorById(context, R.color.white))
        } else {
            holder.textView?.maxLines = 2
            holder.textView?.text = options[position].toString()
        }

        return convertView!!
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return bindView(position, convertView)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return bindView(position, convertView, true)
    }
}
