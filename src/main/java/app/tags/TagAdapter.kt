/*
 * Shows tags as checkboxes for one record, given by id and type. filteredItems holds the full
 * list, which setTags and addTag change; items is what the list shows, filled from search results
 * or copied back from the full list. Ticking or clearing a box adds or removes the record id on
 * that tag and then tells the listener.
 */
package app.tags

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import app.data.sort.SearchResultComparator
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.models.RecordType
import java.util.Collections

/**
 * id and recordType name the record whose tag membership the checkboxes show and change.
 */
class TagAdapter(private var id: String, private var recordType: RecordType) :
    RecyclerView.Adapter<TagAdapter.TagViewHolder>(), Filterable {

    private var listener: TagCheckListener? = null
    private val items = mutableListOf<Tag>()
    /**
     * Holds the full tag list; searches copy from it and never change it.
     */
    private var filteredItems = ArrayList<Tag>() // used for search

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        return TagViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_tag_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        holder.bind(items[position])
    }

    fun addTag(tag: Tag, recordId: String, recordType: RecordType) {
        // An existing tag is matched by name only. A new tag is put first.
        val indexOf = filteredItems.indexOfFirst { it.name == tag.name }
        if (indexOf < 0) {
            tag.addRecordId(recordId, recordType)
            filteredItems.add(0, tag)
        } else {
            filteredItems[indexOf].addRecordId(recordId, recordType)
        }
        // Copies the full list back into the shown list, so any active search result is replaced.
        refreshAndNotify()
    }

    fun setTags(tags: List<Tag>) {
        // Sorts the caller's list in place before copying, so the caller sees the new order and
        // the list must allow changes.
        Collections.sort(tags, SearchResultComparator(id, recordType))
        this.filteredItems.clear()
        this.filteredItems.addAll(tags)
        this.items.clear()
        this.items.addAll(tags)
        notifyDataSetChanged()
    }

    fun filterTags(charSequence: CharSequence) {
        filter.filter(charSequence)
    }

    fun getFilteredTagList(): ArrayList<Tag> = filteredItems

    inner class TagViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val checkBox: AppCompatCheckBox = itemView.findViewById(R.id.cbTags)

        fun bind(tag: Tag) {
            checkBox.text = tag.name
            // Ticked when the tag already holds this adapter's record id under its type.
            checkBox.isChecked = tag.hasRecordId(id, recordType)
            // A click listener fires on user taps only, so setting isChecked above during binding
            // does not change the tag.
            checkBox.setOnClickListener { onTagCheckedChanged(tag, this@TagAdapter, it) }
        }

        private fun onTagCheckedChanged(tag: Tag, adapter: TagAdapter, view: View) {
            val cb = view as CheckBox
            // By the time the click listener runs the checkbox has already toggled, so this is the
            // new state.
            val isChecked = cb.isChecked
            if (isChecked) {
                tag.addRecordId(adapter.id, adapter.recordType)
            } else {
                tag.removeRecordId(adapter.id, adapter.recordType)
            }
            // The tag is already updated when the listener hears of it; without a listener the
            // change stays local.
            adapter.listener?.onTagChecked(isChecked, tag)
        }
    }

    override fun getFilter(): Filter {
        // Each call builds a new filter, which copies the full list at that moment.
        return TagFilter()
    }

    inner class TagFilter : Filter() {
        // Copy of the full list taken when the filter is created, so the worker thread never
        // reads the list that the UI thread changes.
        private val snapshot = ArrayList(filteredItems)

        /**
         * The filter runs on a worker thread and always scans the full list as copied above. A
         * null query matches nothing. An empty or blank query matches every tag.
         */
        override fun performFiltering(sequence: CharSequence?): FilterResults {
            val filterResults = FilterResults()
            val list = arrayListOf<Tag>()
            sequence?.let { text ->
                val iter = snapshot.iterator()
                while (iter.hasNext()) {
                    val tag = iter.next()
                    if (tag.name.contains(text.trim(), ignoreCase = true))
                        list.add(tag)
                }
            }
            filterResults.values = list
            filterResults.count = list.size
            return filterResults
        }

        /**
         * Runs on the UI thread and replaces only the shown list; the full list is left as it was.
         */
        override fun publishResults(sequence: CharSequence?, results: FilterResults?) {
            results?.apply {
                items.clear()
                items.addAll(values as Collection<Tag>)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Does not notify the view; refreshAndNotify pairs it with notifyDataSetChanged.
     */
    fun refreshItems() {
        items.clear()
        items.addAll(filteredItems)
    }

    fun refreshAndNotify() {
        refreshItems()
        notifyDataSetChanged()
    }

    fun setListener(listener: TagCheckListener) {
        this.listener = listener
    }
}
