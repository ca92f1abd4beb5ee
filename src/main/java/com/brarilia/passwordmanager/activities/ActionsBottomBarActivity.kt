/*
 * Gives subclass activities a shared bottom bar with delete, history and tag buttons, plus two
 * bottom sheets: a tag sheet and a secondary sheet that subclasses may assign. setupBottomBar
 * wires the buttons and the tag sheet. It must run after onCreate has created the view model and
 * after the layout holding bottomBar and bottomTagSheet is set. Tag data flows from the view
 * model's records into the TagAdapter, and user checks go into tagSelection and to tagSelected.
 * Tags created in TagsActivity come back through onActivityResult, are merged into the adapter
 * and, when the names differ, are handed to persistTags.
 */
package com.brarilia.passwordmanager.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.breach.api.AccountBreachInfo
import app.tags.Tag
import app.tags.TagAdapter
import app.tags.TagCheckListener
import app.tags.buildTagListFromChoices
import app.tags.mergeTags
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.ui.BottomBarView
import com.brarilia.passwordmanager.ui.TagSheetView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import recordfilter.RecordListViewModel as TagsViewModel

abstract class ActionsBottomBarActivity : LockAppCompatActivity() {

    /**
     * Null until setupTagSheet runs, and every toggle uses a safe call, so the tag button does
     * nothing before then.
     */
    protected var tagSheetBehavior: BottomSheetBehavior<View>? = null
    /**
     * Never assigned here; while it is null, the history button and the collapse on tag-sheet
     * expansion have no effect.
     */
    protected var secondarySheetBehavior: BottomSheetBehavior<View>? = null
    private lateinit var tagsViewModel: TagsViewModel

    private lateinit var tagAdapter: TagAdapter
    /**
     * Maps tag name to checked state, filled by user checks and replaced by the created tags when
     * TagsActivity returns; while it is empty, the observer shows the view model's tags unchanged.
     */
    private val tagSelection = mutableMapOf<String, Boolean>()

    abstract val deleteListener: DialogInterface.OnClickListener
    abstract val deleteMessageResId: Int

    abstract val tagDataSource: AccountBreachInfo
    abstract val tagSourceName: String

    abstract fun persistTags(tags: List<String>)

    abstract val bottomBar: BottomBarView

    private fun setupTagSheet() {
        // bottom sheet state change listener
        tagSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomTagSheet))
        // Each state change of the tag sheet is mirrored in the bottom bar, and expanding it
        // collapses the secondary sheet so the two are not open together.
        tagSheetBehavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                findViewById<BottomBarView>(R.id.bottomBar).setTagState(newState)
                collapseBehaviorIfExpanded(secondarySheetBehavior, newState)
            }
        })
        findViewById<TagSheetView>(R.id.bottomTagSheet).apply {
            setOnCreateTagListener {
                val currentRecordId = recordId
                val type = recordType
                // Only names of tags currently visible in the adapter for which hasRecordId holds
                // for this id and type are handed to TagsActivity.
                val tagNames = tagAdapter.getFilteredTagList().filter { it.hasRecordId(currentRecordId, type) }
                    .map { it.name }
                TagsActivity.start(this@ActionsBottomBarActivity, currentRecordId, tagSourceName, type, ArrayList(tagNames), TAGS_ACTIVITY_RESULT)
            }
            setOnCloseListener { toggleTagSheet() }
        }
        setupTagAdapter()
        // Tied to this activity's lifecycle, and a null emission is ignored; when selections
        // exist, the list is rebuilt from a mutable copy of the map with those choices applied for
        // the current record.
        tagsViewModel.records.observe(this) { tags ->
            tags?.let {
                if (tagSelection.isEmpty()) {
                    tagAdapter.setTags(it.values.toList())
                } else {
                    tagAdapter.setTags(it.toMutableMap().buildTagListFromChoices(tagSelection, recordId, recordType))
                }
            }
        }
    }

    private fun collapseBehaviorIfExpanded(behavior: BottomSheetBehavior<View>?, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_EXPANDED) {
            behavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    private fun setupTagAdapter() {
        // The adapter is built with the record id and type read at setup time.
        tagAdapter = TagAdapter(recordId, recordType).apply { setListener(tagSelectListener) }
        findViewById<TagSheetView>(R.id.bottomTagSheet).setTagAdapter(tagAdapter)
    }

    private val tagSelectListener = object : TagCheckListener {
        override fun onTagChecked(isChecked: Boolean, tag: Tag) {
            // The choice is stored before the subclass is notified, so a later view model emission
            // rebuilds the list with it kept.
            tagSelection[tag.name] = isChecked
            tagSelected(tag, isChecked)
        }
    }

    abstract fun tagSelected(tag: Tag, isChecked: Boolean)

    /**
     * Read through tagDataSource on every access, so the subclass's source must be ready before
     * setupBottomBar builds the adapter.
     */
    val recordId: String
        get() = tagDataSource.recordId

    val recordType: RecordType
        get() = tagDataSource.recordType

    /**
     * Call once, after onCreate: setupTagSheet observes tagsViewModel, which is only initialized
     * there, and the sheets and buttons are looked up by id in the current layout.
     */
    fun setupBottomBar() {
        bottomBar.setOnDeleteClickListener { showDeleteConfirmation() }
        findViewById<BottomBarView>(R.id.bottomBar).setOnHistoryClickListener {
            toggleSecondarySheet()
        }
        findViewById<BottomBarView>(R.id.bottomBar).setOnTagClickListener {
            toggleTagSheet()
        }
        setupTagSheet()
    }

    private fun toggleTagSheet() {
        tagSheetBehavior?.run {
            // Any state other than expanded, such as collapsed or hidden, opens the sheet.
            state = if (state == BottomSheetBehavior.STATE_EXPANDED) {
                BottomSheetBehavior.STATE_COLLAPSED
            } else {
                BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    /**
     * Saves only when the filtered names differ from tagNames. The array comparison also
     * checks order, so [a, b] against [b, a] still triggers persistTags.
     */
    fun syncTagSelection(newTags: List<Tag>) {
        // Only tags for which hasRecord holds for this record count, so an empty result still
        // differs from a non-empty stored list and is persisted.
        val newTagNames = newTags.filter { it.hasRecord(recordId, recordType) }
            .map { it.name }
        if (!tagDataSource.tagNames.toTypedArray()
                .contentEquals(newTagNames.toTypedArray())) {
            persistTags(newTagNames)
        }
    }

    private fun toggleSecondarySheet() {
        secondarySheetBehavior?.run {
            state = if (state == BottomSheetBehavior.STATE_EXPANDED) {
                BottomSheetBehavior.STATE_COLLAPSED
            } else {
                BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    private fun showDeleteConfirmation() {
        AlertDialog.Builder(this)
            .setTitle(R.string.bc_delete_dialog_title)
            .setCancelable(true)
            .setMessage(deleteMessageResId)
            .setPositiveButton(getString(R.string.alert_yes), deleteListener)
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the TagsActivity launch that carries data is handled;
        // anything else leaves the tags as they were.
        if (requestCode == TAGS_ACTIVITY_RESULT && resultCode == RESULT_OK && data != null) {
            val createdTags = data.getStringArrayListExtra("EXTRA_RESULT_CREATED_TAGS")
            if (createdTags != null) {
                // Earlier choices are dropped and each created name is marked checked, so a later
                // view model emission rebuilds the list around them.
                tagSelection.clear()
                createdTags.forEach { tagSelection[it] = true }
                val currentList = tagAdapter.getFilteredTagList()
                // Merging starts from the adapter's filtered list; the merged result is shown and
                // then compared with the stored names to decide whether persistTags runs.
                val mergedTags = currentList.mergeTags(createdTags, recordId, recordType)
                tagAdapter.setTags(mergedTags)
                syncTagSelection(mergedTags)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tagsViewModel = ViewModelProvider(this).get(TagsViewModel::class.java)
    }

    companion object {
        /**
         * Request code used to launch TagsActivity and to recognize its result.
         */
        private const val TAGS_ACTIVITY_RESULT = 78
    }
}
