/*
 * Shows every known tag for one record and lets the user create new tags from a text field.
 * newInstance packs the record id, record type and preselected tag names into arguments. onCreate
 * reads them back and builds the adapter, so it must run before onViewCreated touches adapter or
 * recordId. onViewCreated wires the list, observes the session repository's tag map and replaces
 * the adapter's list on each emission. The text watcher drives both button states and filtering,
 * and getMatchingTagNames reads the adapter's list back to report which tags are linked to the
 * record.
 */
package app.tags

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di.AppComponentHolder
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.models.RecordType

/**
 * Fragment used to display Tags, based on which a record(identified by @recordId) of specified type
 * (@recordType) can be linked into a named group.
 * Tags(all tags) will be shown in recycler and new tags can be added by using text field present
 * in the Fragment.
 */
class TagsFragment : Fragment() {
    /**
     * Created in onCreate and then shared by the observer, both click handlers, the text watcher
     * and getMatchingTagNames.
     */
    private lateinit var adapter: TagAdapter

    /**
     * Resolved from the session component when the fragment object is constructed, so that
     * component must already exist when newInstance runs.
     */
    private val tagsLiveData: MutableLiveData<Map<String, Tag>> =
        AppComponentHolder.getSessionComponent().tagsDataRepo.tagsMap

    // Takes in the record's pre-selected tags at the time of addition of fragment
    private val selectedTags: MutableList<String> = mutableListOf()

    companion object {
        // Writes the arguments under the keys that onCreate reads back. The list is stored as a
        // String array, so an empty list yields an empty array and no tag starts out selected.
        fun newInstance(
            recordId: String?,
            recordType: RecordType,
            preSelectedTags: List<String>
        ): TagsFragment {
            val bundle = Bundle().apply {
                putString("EXTRA_RECORD_ID", recordId)
                putSerializable("EXTRA_RECORD_TYPE", recordType)
                putStringArray("EXTRA_PRE_SELECTED_TAGS", preSelectedTags.toTypedArray())
            }
            return TagsFragment().apply {
                arguments = bundle
            }
        }
    }

    // Record Id associated with the record based record add/remove is to be done
    private lateinit var recordId: String

    /**
     * Passed together with recordId to the adapter, to buildTagList and to every hasRecordId
     * check.
     */
    private lateinit var recordType: RecordType

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Both values are read before the adapter is built because TagAdapter takes recordId and
        // recordType in its constructor.
        recordType = arguments?.get("EXTRA_RECORD_TYPE") as RecordType
        recordId = arguments?.get("EXTRA_RECORD_ID") as String
        // Set all Tag Ids already selected by User
        val recordTags = arguments?.getStringArray("EXTRA_PRE_SELECTED_TAGS")
        // When the array is absent, selectedTags stays empty.
        if (recordTags != null) {
            selectedTags.addAll(recordTags.toList())
        }
        adapter = TagAdapter(recordId, recordType)
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tags, container, false)
    }

    override
    fun onDestroyView() {
        super.onDestroyView()
    }

    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The RecyclerView is looked up again for each setting, and the layout manager is given
        // the application instance as its context.
        requireView().findViewById<RecyclerView>(R.id.rvTags).layoutManager =
            LinearLayoutManager(PManagerApplication.instance)

        requireView().findViewById<RecyclerView>(R.id.rvTags).itemAnimator =
            DefaultItemAnimator()

        requireView().findViewById<RecyclerView>(R.id.rvTags).adapter = adapter
        // Bound to viewLifecycleOwner, so updates stop with the view. Each emission copies the
        // map, rebuilds the whole list against the current selectedTags and replaces the adapter's
        // tags.
        tagsLiveData.observe(
            viewLifecycleOwner
        ) { tagsMap ->
            tagsMap?.let {
                val allTags = tagsMap.toMutableMap().buildTagList(
                    selectedTags,
                    recordId,
                    recordType
                )
                // set the Tags in internal list, which is further used to show checked Tags
                adapter.setTags(allTags)
            }
        }

        requireView().findViewById<AppCompatEditText>(R.id.etCreateTag).run {
            // Gives the field focus and attaches the watcher that controls button state and
            // filtering.
            requestFocus()
            addTextChangedListener(textWatcher)
        }

        requireView().findViewById<ImageButton>(R.id.ibClearTag).setOnClickListener {
            clearInput()
        }

        requireView().findViewById<ImageButton>(R.id.ibAddTag).setOnClickListener {
            // Applies the same trimmed minimum of 3 characters as the watcher. For example, " ab "
            // trims to 2 characters and is ignored, and the trimmed text becomes the new tag's
            // name.
            if (requireView().findViewById<AppCompatEditText>(R.id.etCreateTag).text.toString().trim().length < 3) return@setOnClickListener
            val tagName = requireView().findViewById<AppCompatEditText>(R.id.etCreateTag).text.toString().trim()
            adapter.addTag(
                Tag(tagName),
                recordId,
                recordType
            )
            // setText("") fires the watcher with empty text, which disables both buttons and
            // passes an empty filter to the adapter.
            clearInput()
        }
    }

    private fun clearInput() {
        requireView().findViewById<AppCompatEditText>(R.id.etCreateTag).run {
            setText("")
        }
        // The watcher has already disabled the add button by this point; this call disables it
        // again explicitly.
        updateAddButton(enabled = false)
    }

    /**
     * The trimmed length must be at least 3 to enable the add button, while any non-empty text,
     * even spaces only, enables clear. The untrimmed text goes to the filter, so "   " leaves add
     * disabled and clear enabled.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            if (s.toString().trim().length < 3) {
                updateAddButton(enabled = false)
            } else {
                updateAddButton(enabled = true)
            }

            if (s.isNotEmpty()) {
                updateClearButton(enabled = true)
            } else {
                updateClearButton(enabled = false)
            }
            adapter.filterTags(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }

    /**
     * Returns the names of the adapter's tags that are linked to this record.
     */
    fun getMatchingTagNames() : List<String> {
        // Checks only the tags returned by getFilteredTagList. A tag is kept when it is linked to
        // recordId under recordType, and only its name is returned.
        return adapter.getFilteredTagList().filter {
            it.hasRecordId(recordId, recordType)
        }.map {
            it.name
        }
    }

    /**
     * Changes the icon and the enabled flag together so the gray icon always accompanies a
     * disabled button.
     */
    private fun updateAddButton(enabled: Boolean) {
        val addButtonRes = if (enabled) {
            R.drawable.ic_circle_done
        } else {
            R.drawable.ic_circle_done_gray
        }

        requireView().findViewById<ImageButton>(R.id.ibAddTag).setButtonState(
            enabled = enabled,
            res = addButtonRes
        )
    }

    /**
     * Both updaters share this helper, which sets the image before changing isEnabled.
     */
    private fun ImageButton.setButtonState(enabled: Boolean, @DrawableRes res: Int) {
        setImageResource(res)
        isEnabled = enabled
    }

    /**
     * Mirrors updateAddButton for the clear button, with its own pair of icons.
     */
    private fun updateClearButton(enabled: Boolean) {
        val clearButtonRes = if (enabled) {
            R.drawable.ic_clear
        } else {
            R.drawable.ic_clear_gray
        }

        requireView().findViewById<ImageButton>(R.id.ibClearTag).setButtonState(
            enabled = enabled,
            res = clearButtonRes
        )
    }
}
