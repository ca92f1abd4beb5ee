/*
 * Base screen for account details that adds a bottom bar with delete, history and tag actions,
 * plus two bottom sheets. Subclasses supply the account, its history LiveData and the bottom bar.
 * They must call setupListeners after the layout is set, because the sheets and bar are found by
 * view id. The history and tag sheets exclude each other, since expanding one collapses the other
 * through their state callbacks. Tag choices go into selectedTags and the account at the same
 * moment. The tag list is rebuilt from that map when the view model emits records and when the
 * tag-creation screen returns names.
 */
package com.brarilia.passwordmanager.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import app.account.Credential
import app.account.VaultAccount
import app.accounthistory.ui.AccountHistoryAdapter
import app.tags.Tag
import app.tags.TagAdapter
import app.tags.TagCheckListener
import app.tags.buildTagListFromChoices
import app.tags.mergeTags
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.accounts.history.HistorySheetView
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.ui.BottomBarView
import com.brarilia.passwordmanager.ui.TagSheetView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import recordfilter.RecordListViewModel

abstract class AccountActionsBottomBarActivity : LockAppCompatActivity() {

    /**
     * These are null until setupListeners runs, so the toggles are no-ops before then.
     */
    private var tagSheetBehavior: BottomSheetBehavior<View>? = null
    private var historySheetBehavior: BottomSheetBehavior<View>? = null

    /**
     * This is assigned in onCreate, and setupTagSheet observes it. setupListeners must therefore
     * run after super.onCreate.
     */
    private lateinit var tagsViewModel: RecordListViewModel

    protected abstract fun onDeleteRequested()
    protected abstract fun getCurrentAccount(): VaultAccount
    protected abstract fun getHistoryLiveData(): LiveData<List<Credential>>
    protected abstract fun getBottomBar(): BottomBarView

    /**
     * This is assigned in setupTagAdapter before the records observer and the create-tag listener
     * first use it.
     */
    private lateinit var tagAdapter: TagAdapter
    /**
     * Keyed by tag name, with true meaning checked and false meaning unchecked. An empty map means
     * the user has made no choice yet, so the records observer shows the plain tag list.
     */
    private val selectedTags = mutableMapOf<String, Boolean>()
    /**
     * Each check toggles the tag on the current account at once and records the choice, so later
     * record updates rebuild the list with it.
     */
    private val tagChangeListener = object : TagCheckListener {
        override fun onTagChecked(isChecked: Boolean, tag: Tag) {
            selectedTags[tag.name] = isChecked
            if (isChecked) getCurrentAccount().addTag(tag.name)
            else getCurrentAccount().removeTag(tag.name)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tagsViewModel = ViewModelProvider(this).get(RecordListViewModel::class.java)
    }

    protected fun setupListeners() {
        getBottomBar().setOnDeleteClickListener {
            onDeleteRequested()
        }
        findViewById<BottomBarView>(R.id.bottomBar).setOnHistoryClickListener {
            toggleHistorySheet()
        }
        findViewById<BottomBarView>(R.id.bottomBar).setOnTagClickListener {
            toggleTagSheet()
        }
        // The order of setup does not matter for collapsing. Each callback reads the other sheet's
        // behavior field only when the sheet's state changes.
        setupHistorySheet()
        setupTagSheet()
    }

    private fun setupHistorySheet() {
        historySheetBehavior = BottomSheetBehavior.from(findViewById<HistorySheetView>(R.id.bottomHistorySheet))
        historySheetBehavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                findViewById<BottomBarView>(R.id.bottomBar).setHistoryState(newState)
                // Expanding the history sheet collapses the tag sheet. Other state changes only
                // update the bottom bar.
                collapseSheetIfExpanded(tagSheetBehavior, newState)
            }
        })
        // Each non-null emission builds a new adapter, with the current account wrapped as a
        // Credential next to the history list. Null emissions are ignored.
        getHistoryLiveData().observe(this, { history ->
            if (history != null) {
                val adapter = AccountHistoryAdapter()
                adapter.updateHistory(history.toMutableList(), Credential(getCurrentAccount()))
                findViewById<HistorySheetView>(R.id.bottomHistorySheet).setAdapter(adapter)
            }
        })
        findViewById<HistorySheetView>(R.id.bottomHistorySheet).setOnCloseListener {
            toggleHistorySheet()
        }
    }

    private fun setupTagSheet() {
        tagSheetBehavior = BottomSheetBehavior.from(findViewById<TagSheetView>(R.id.bottomTagSheet))
        tagSheetBehavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                findViewById<BottomBarView>(R.id.bottomBar).setTagState(newState)
                collapseSheetIfExpanded(historySheetBehavior, newState)
            }
        })
        findViewById<TagSheetView>(R.id.bottomTagSheet).setOnCreateTagListener {
            // Passes the names of tags already linked to this account as the starting selection.
            // The request code lets onActivityResult recognize the reply.
            TagsActivity.start(
                this,
                getCurrentAccount().accountId,
                getCurrentAccount().key,
                RecordType.ACCOUNT,
                tagAdapter.getFilteredTagList().filter { tag ->
                    tag.hasRecordId(getCurrentAccount().accountId, RecordType.ACCOUNT)
                }.map { tag ->
                    tag.name
                },
                REQUEST_CREATE_RECORD_TAGS
            )
        }
        findViewById<TagSheetView>(R.id.bottomTagSheet).setOnCloseListener {
            toggleTagSheet()
        }
        setupTagAdapter()
        // A null records value is skipped. After any user choice, the list is rebuilt through
        // buildTagListFromChoices using selectedTags and this account's id, instead of taking the
        // raw values.
        tagsViewModel.records.observe(this, { records ->
            records?.let {
                if (selectedTags.isEmpty()) {
                    tagAdapter.setTags(it.values.toList())
                } else {
                    tagAdapter.setTags(it.toMutableMap().buildTagListFromChoices(
                        selectedTags,
                        getCurrentAccount().accountId,
                        RecordType.ACCOUNT
                    ))
                }
            }
        })
    }

    private fun setupTagAdapter() {
        tagAdapter = TagAdapter(
            id = getCurrentAccount().accountId,
            recordType = RecordType.ACCOUNT
        )
        tagAdapter.setListener(tagChangeListener)
        findViewById<TagSheetView>(R.id.bottomTagSheet).setTagAdapter(tagAdapter)
    }

    /**
     * This reacts only to EXPANDED. Collapsing or hiding one sheet leaves the other as it is.
     */
    private fun collapseSheetIfExpanded(sheet: BottomSheetBehavior<View>?, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_EXPANDED) {
            sheet?.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * The comparison depends on order. For example, old tags [a, b] against new tags [b, a] count
     * as different, so setTags is called. If the arrays match, the account is left untouched.
     */
    private fun syncTagRecords(tags: List<Tag>) {
        val tagNames = tags.filter { tag ->
            tag.hasRecord(getCurrentAccount().accountId, RecordType.ACCOUNT)
        }.map { tag ->
            tag.name
        }
        val oldTagsArray = getCurrentAccount().tagNames.toTypedArray()
        val newTagsArray = tagNames.toTypedArray()
        if (!oldTagsArray.contentEquals(newTagsArray)) {
            getCurrentAccount().setTags(tagNames)
        }
    }

    private fun toggleHistorySheet() {
        // Any state other than EXPANDED, such as collapsed, hidden or settling, leads to EXPANDED.
        historySheetBehavior?.state = if (historySheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
            BottomSheetBehavior.STATE_COLLAPSED
        } else {
            BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun toggleTagSheet() {
        tagSheetBehavior?.state = if (tagSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
            BottomSheetBehavior.STATE_COLLAPSED
        } else {
            BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CREATE_RECORD_TAGS
            && resultCode == Activity.RESULT_OK
            && data != null
        ) {
            // The names are read under the key EXTRA_RESULT_CREATED_TAGS. If the list is missing,
            // the tags, selections and account stay unchanged.
            val newTags = data.getStringArrayListExtra("EXTRA_RESULT_CREATED_TAGS")
            newTags?.let { addedTags ->
                selectedTags.clear()
                selectedTags.putAll(addedTags.map { tag -> tag to true })
                val updatedTags = tagAdapter.getFilteredTagList().mergeTags(
                    selectedTags = addedTags,
                    recordId = getCurrentAccount().accountId,
                    recordType = RecordType.ACCOUNT
                )
                tagAdapter.setTags(updatedTags)
                // The account is synced only after the adapter holds the merged list, so both show
                // the same tags.
                syncTagRecords(updatedTags)
            }
        }
    }

    companion object {
        /**
         * onActivityResult matches this code to tell the tag screen's reply apart from other
         * results.
         */
        private const val REQUEST_CREATE_RECORD_TAGS = 79
    }
}
