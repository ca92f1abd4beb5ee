/*
 * Shows one note for reading and editing, with its title and body fields, a favorite toggle, a
 * color palette sheet, a tag sheet and a list of attachments. onCreate loads the NoteEditor view
 * model from the note id extra, then builds the toolbar, the colors and the views. That order
 * matters, because applyNoteColor needs the toolbar and bar that initToolbar sets. Field text
 * reaches the note through hasUnsavedChangesFromFields and saveNoteFields. On back and on pause,
 * the activity either shows a discard dialog, saves text edits on its own, or simply closes. Tag
 * choices come from a second view model and from the TagsActivity result under request code 80,
 * and the selectedTags map takes priority over the observed tag list once it is filled.
 */
package com.brarilia.passwordmanager.notes

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.util.Linkify
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.activities.TagsActivity
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.notes.files.FileItem
import com.brarilia.passwordmanager.notes.files.interfaces.FileManagerInterface
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.ui.BottomBarView
import com.brarilia.passwordmanager.ui.ColorListPicker
import com.brarilia.passwordmanager.ui.TagSheetView
import com.brarilia.passwordmanager.utils.IconUtils
import com.brarilia.passwordmanager.utils.DateHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.lanretro.idsc.api.R as SymantecR
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import app.notes.ui.NoteEditor
import app.rateme.RateMeManager
import app.tags.Tag
import app.tags.TagAdapter
import app.tags.TagCheckListener
import app.tags.buildTagListFromChoices
import app.tags.mergeTags
import recordfilter.RecordListViewModel as TagsViewModel
import java.lang.ref.WeakReference
import java.util.ArrayList

class NoteActivity : LockAppCompatActivity(), View.OnClickListener, FileManagerInterface {
    /**
     * Holds the note being edited (currentNote) and the new, editing and draft state. It is set in
     * initViewModels, which must run before any other setup, because every other method reads it.
     */
    private lateinit var viewModel: NoteEditor
    private lateinit var tagsViewModel: TagsViewModel

    /**
     * The app bar container, painted in the note color together with the toolbar.
     */
    private lateinit var barLayout: View
    private lateinit var toolbar: Toolbar
    /**
     * Stays null until onCreateOptionsMenu runs, so every use goes through a safe call and does
     * nothing before the menu exists.
     */
    private var saveMenuItem: MenuItem? = null
    /**
     * Both sheet behaviors stay null until initPalette and initTagSheet run, and toggleSheets
     * accepts nulls.
     */
    private var paletteBehavior: BottomSheetBehavior<View>? = null
    private var tagSheetBehavior: BottomSheetBehavior<View>? = null

    /**
     * Used only by findViewCached. Entries are never removed.
     */
    private val viewCache: MutableMap<Int, View> = HashMap()
    /**
     * Set once the user confirms the discard dialog, so that the onPause that follows does not
     * save text the user just threw away.
     */
    private var changesDiscarded = false
    /**
     * Link types shown in reading mode. setEditing passes 0 instead while editing.
     */
    private val linkifyMask: Int = Linkify.WEB_URLS or Linkify.PHONE_NUMBERS or Linkify.EMAIL_ADDRESSES

    private lateinit var tagAdapter: TagAdapter
    /**
     * Maps a tag name to its checked flag. While it is empty, the observed tags are shown as they
     * are. Once it has entries, the observed list is rebuilt from these choices so they survive a
     * refresh.
     */
    private val selectedTags = mutableMapOf<String, Boolean>()

    /**
     * Keeps selectedTags and the note's own tag set in step each time the user checks or unchecks
     * a tag in the sheet.
     */
    private val tagListener = object : TagCheckListener {
        override fun onTagChecked(isChecked: Boolean, tag: Tag) {
            selectedTags[tag.name] = isChecked
            if (isChecked) {
                viewModel.currentNote.addTag(tag.name)
            } else {
                viewModel.currentNote.removeTag(tag.name)
            }
        }
    }

    /**
     * Attachment rows. FileManagerInterface reaches them and their FastAdapter through
     * getFileItems and getAdapter.
     */
    private val fileItems = ItemAdapter<FileItem>()
    override fun getFileItems() = fileItems
    private val fileAdapter = FastAdapter.with(fileItems)

    override fun getAdapter(): FastAdapter<FileItem> = fileAdapter

    override fun getViewModel(): NoteEditor = viewModel
    override fun getCardView(): Nothing? {
        return null
    }

    override fun getScrollView(): Nothing? = null

    /**
     * Looks the view up again on each call, without going through viewCache.
     */
    override fun getRecyclerView(): RecyclerView? = findViewById(R.id.rvAttachments)

    companion object {
        const val NOTE_EXTRA = "note_extra"

        // With a null noteId no id reaches initViewModels, so loadNote is not called and the view
        // model keeps whatever note it starts with.
        fun openNote(context: Context, noteId: String?) {
            val intent = Intent(context, NoteActivity::class.java).apply {
                putExtra(NOTE_EXTRA, noteId)
            }
            LockAppCompatActivity.launchActivity(context, intent)
        }

        /**
         * Open a new note with some attachments.
         *
         * @param fragment
         * @param context
         * @param requestCode
         * @param uris
         * @param plainText
         */
        fun openNoteWithAttachments(
            fragment: Fragment, context: Context, requestCode: Int,
            uris: List<Uri>?, plainText: String?
        ) {
            // The URIs are copied into an ArrayList because putParcelableArrayListExtra only
            // accepts that type. A null list leaves that extra out, while the plain-text extra is
            // put even when it is null. The result goes back to the fragment under requestCode.
            val intent = Intent(context, NoteActivity::class.java)
            uris?.let { intent.putParcelableArrayListExtra("EXTRA_ATTACHMENTS_URI_LIST", ArrayList(it)) }
            intent.putExtra("EXTRA_ATTACHMENTS_PLAIN_TEXT", plainText)
            LockAppCompatActivity.launchFragmentForResult(fragment, intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note)

        // initViewModels must come first because every later step reads viewModel. initToolbar
        // must come before applyNoteColor, which sets backgrounds on the lateinit toolbar and
        // barLayout.
        initViewModels()
        initToolbar()
        applyNoteColor()
        initViews()

        RateMeManager.incrementDelightfulActions()

        // Focusing either field enters edit mode and hides the bottom bar. Losing focus brings the
        // bar back.
        findViewById<EditText>(R.id.etTitle).setOnFocusChangeListener { _, hasFocus -> setEditMode(hasFocus) }
        findViewById<EditText>(R.id.etContent).setOnFocusChangeListener { _, hasFocus -> setEditMode(hasFocus) }

        initialize(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The save action is visible only while editing. setEditing and resetNoteView change that
     * visibility later.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.note, menu)
        saveMenuItem = menu?.findItem(R.id.action_save)
        saveMenuItem?.isVisible = viewModel.isEditing
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Any item other than save, including the up arrow, goes through onBackPressed, so the
     * unsaved-change checks still apply.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_save) {
            saveNoteFields()
        } else {
            onBackPressed()
        }
        return true
    }

    /**
     * Request code 80 matches the TagsActivity.start call in initTagSheet. The returned names
     * replace selectedTags completely, all marked true, are merged into the adapter's current list
     * and then written to the note. onAttachmentResult runs for every result, whatever the request
     * code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 80 && resultCode == RESULT_OK && data != null) {
            val selectedTagNames = data.getStringArrayListExtra("EXTRA_RESULT_CREATED_TAGS")
            if (selectedTagNames != null) {
                selectedTags.clear()

                for (tagName in selectedTagNames) {
                    selectedTags[tagName] = true
                }
                val existingTags = tagAdapter.getFilteredTagList()
                val updatedTags = existingTags.mergeTags(
                    selectedTagNames, viewModel.currentNote.recordId, RecordType.NOTE
                )

                tagAdapter.setTags(updatedTags)

                updateTagsInNote(updatedTags)

            }
        }

        onAttachmentResult(this, requestCode, resultCode)
    }

    /**
     * A new note with uploaded files gets the dialog that also deletes those files. When the
     * fields differ, a new note, or an existing note with changes beyond its text, gets the plain
     * discard dialog. An existing note whose only change is text closes at once, and onPause then
     * saves that text. hasUnsavedChangesFromFields copies the field text into the note before
     * comparing.
     */
    override fun onBackPressed() {
        Tracking.trackEventWithSource(Tracking.notesListDisplay, "closeNoteDetails")

        when {
            viewModel.isNew && viewModel.uploadedFileIds.isNotEmpty() -> {
                showDiscardDialog(deleteCreated = true)
            }
            hasUnsavedChangesFromFields() -> {
                if (viewModel.isNew) {
                    showDiscardDialog()
                } else if (!viewModel.hasOnlyTextChanged()) {
                    showDiscardDialog()
                } else {
                    super.onBackPressed()
                }
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    /**
     * Saves on its own only for an existing note whose only changes are text, and only when no
     * discard was confirmed. New notes are not saved here. saveNoteFields then runs resetNoteView,
     * which hides the keyboard and leaves edit mode.
     */
    override fun onPause() {
        super.onPause()

        if (!changesDiscarded && hasUnsavedChangesFromFields()) {
            if (!viewModel.isNew && viewModel.hasOnlyTextChanged()) {
                saveNoteFields()
            }
        }
    }

    /**
     * Each bottom-bar button is wired to this listener in initViews and initPalette. Opening one
     * sheet always collapses the other.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivDelete -> showExitConfirmDialog()
            R.id.ivPalette -> toggleSheets(paletteBehavior, tagSheetBehavior)
            R.id.ivTag -> toggleSheets(tagSheetBehavior, paletteBehavior)
            R.id.ivAttachment -> onAddAttachmentClicked(this)
        }
    }

    private fun initTagSheet() {

        // Each state change of the sheet is passed to the bottom bar so its tag button matches the
        // sheet.
        tagSheetBehavior = BottomSheetBehavior.from(findViewById<TagSheetView>(R.id.bottomTagSheet))
        tagSheetBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                findViewById<BottomBarView>(R.id.bottomBar).setTagState(newState)
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        // Sends TagsActivity the names of the tags already linked to this note's record, and the
        // result returns to onActivityResult under request code 80.
        findViewById<TagSheetView>(R.id.bottomTagSheet).setOnCreateTagListener(View.OnClickListener { _ ->
            val checkedTagsList = tagAdapter.getFilteredTagList().filter {
                it.hasRecord(
                    viewModel.currentNote.recordId, RecordType.NOTE
                )
            }.map { it.name }


            TagsActivity.start(
                this,
                viewModel.currentNote.recordId,
                viewModel.currentNote.titleText,
                RecordType.NOTE,
                checkedTagsList,
                80
            )

        })


        findViewById<TagSheetView>(R.id.bottomTagSheet).setOnCloseListener(View.OnClickListener {
            toggleSheets(tagSheetBehavior, paletteBehavior)
        })

        // The adapter must exist before the observer below runs, because the observer calls
        // tagAdapter.setTags.
        initTagAdapter()

        // The records map arrives as name-to-tag entries. A null value is ignored. Once the user
        // has made choices, the list is rebuilt from those choices for this note.
        tagsViewModel.records.observe(this) { tags ->
            if (tags != null) {
                if (selectedTags.isEmpty()) {
                    tagAdapter.setTags(tags.values.toList())
                } else {
                    tagAdapter.setTags(tags.toMutableMap().buildTagListFromChoices(
                        selectedTags, viewModel.currentNote.recordId, RecordType.NOTE
                    ))
                }
            }
        }

    }

    /**
     * The first successful lookup is stored. A null result is not cached, so the next call tries
     * findViewById again.
     */
    private fun findViewCached(@IdRes id: Int): View? {
        val view = viewCache[id]
        return view ?: findViewById<View?>(id)?.apply {
            viewCache[id] = this
        }
    }

    private fun initTagAdapter() {
        // The adapter is bound to the note's recordId, so the note must already be loaded by
        // initViewModels.
        tagAdapter = TagAdapter(viewModel.currentNote.recordId, RecordType.NOTE)
        tagAdapter.setListener(tagListener)

        val bottomSheetView = findViewById<TagSheetView>(R.id.bottomTagSheet)
        bottomSheetView.setTagAdapter(tagAdapter)
    }

    private fun initViews() {
        val note = viewModel.currentNote

        // The star icon reflects the stored flag at start. toggleFavorite updates it afterwards.
        if (note.isMarkedFavorite) {
            findViewById<ImageView>(R.id.ivFavorite)
                .setImageDrawable(IconUtils.getDrawableById(this, R.drawable.ic_note_detail_favorite_active))
        } else {
            findViewById<ImageView>(R.id.ivFavorite)
                .setImageDrawable(IconUtils.getDrawableById(this, R.drawable.ic_note_detail_favorite))
        }

        findViewById<ImageView>(R.id.ivFavorite).setOnClickListener {
            toggleFavorite()
        }

        // Tapping the card focuses the body, which through the focus listener enters edit mode,
        // and toggles the keyboard.
        findViewById<CardView>(R.id.noteContainer).setOnClickListener {
            findViewById<EditText>(R.id.etContent).requestFocus()
            toggleSoftKeyboard()
        }


        findViewById<EditText>(R.id.etTitle).setText(note.titleText)
        findViewById<EditText>(R.id.etContent).apply {
            setText(note.notes)
            // The body starts in reading mode, so links are added right away.
            Linkify.addLinks(this, linkifyMask)
        }

        findViewById<BottomBarView>(R.id.bottomBar).apply {
            setOnDeleteClickListener(this@NoteActivity)
            setOnTagClickListener(this@NoteActivity)
            setAddAttachmentClickListener(this@NoteActivity)
        }

        // A new note has nothing to delete yet, and disableDelete also switches into editing.
        // resetNoteView turns delete back on after a save.
        if (viewModel.isNew) disableDelete()

        initPalette()
        initTagSheet()

    }

    /**
     * Collapses the tag sheet when the palette is opened or closed, and sets the picker to the
     * note's current color. Picking a color goes through onPaletteColorSelected, which stores it
     * and repaints.
     */
    fun initPalette() {
        paletteBehavior = BottomSheetBehavior.from(findViewById<View>(R.id.bottomSheet))

        findViewById<BottomBarView>(R.id.bottomBar).setOnPaletteClickListener(this)
        findViewById<ImageButton>(R.id.ibClose).setOnClickListener {
            toggleSheets(paletteBehavior, tagSheetBehavior)
        }

        paletteBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                findViewById<BottomBarView>(R.id.bottomBar).setPaletteState(newState)
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })


        findViewById<ColorListPicker?>(R.id.colorPicker)?.let {
            it.setListener { color ->
                onPaletteColorSelected(color)
            }
        }

        findViewById<ColorListPicker>(R.id.colorPicker).setColor(viewModel.currentNote.colorInt)

    }

    /**
     * The status bar gets the note color darkened with factor 0.9. The toolbar and app bar get the
     * plain color. Icons and title are tinted with a fixed standard color whatever the note color
     * is.
     */
    fun applyNoteColor() {
        val noteColor = viewModel.currentNote.colorInt
        this.setStatusBarColor(IconUtils.darkenColor(noteColor, 0.9f))
        this.toolbar.background = ColorDrawable(noteColor)
        this.barLayout.background = ColorDrawable(noteColor)
        this.tintToolbar(IconUtils.getColorById(this, R.color.note_standard_color))
    }

    private fun initToolbar() {
        this.barLayout = findViewById(R.id.appBarLayout)
        this.toolbar = (barLayout.findViewById<View>(R.id.toolbar) as Toolbar).apply {
            // Only new notes get a toolbar title. An existing note shows its title in etTitle
            // instead.
            title = if (viewModel.isNew) getString(R.string.create_note) else ""
        }
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setDisplayShowHomeEnabled(true)
    }

    fun initViewModels() {
        viewModel = ViewModelProvider(this)[NoteEditor::class.java]
        // The note is loaded only when the id extra is present.
        intent?.let { intent ->
            intent.getStringExtra(NOTE_EXTRA)?.let { viewModel.loadNote(it) }
        }
        tagsViewModel = ViewModelProvider(this)[TagsViewModel::class.java]
    }

    fun disableDelete() {
        findViewById<BottomBarView>(R.id.bottomBar).setDeleteEnable(false)
        this.setEditing()
    }

    /**
     * Modified time is updated only for an existing note. Each field is written only when it
     * differs from the note, because takeUnless returns null on a match. For example, stored body
     * "a" and field "a" skips setNotes, while field "ab" calls setNotes("ab", timestamp). A new
     * note left without a title gets the view model's default title. Saving then resets the view.
     */
    fun saveNoteFields() {
        viewModel.currentNote.apply {
            val timestamp = DateHelper.currentTimestampGmt()
            if (viewModel.isNew.not()) {
                updateModifiedAt(timestamp)
            }

            val notes =
                this.takeUnless { it.notes == findViewById<EditText>(R.id.etContent)?.text?.toString() }?.let {
                    findViewById<EditText>(R.id.etContent)?.text?.toString()
                }
            notes?.let { setNotes(it, timestamp) }

            val title =
                this.takeUnless { it.titleText == findViewById<EditText>(R.id.etTitle)?.text?.toString() }?.let {
                    findViewById<EditText>(R.id.etTitle)?.text?.toString()
                }
            title?.let { setTitle(it, timestamp) }

            if (viewModel.isNew && titleText.isEmpty()) {
                setTitle(viewModel.getDefaultTitle(this@NoteActivity))
            }
        }

        viewModel.saveAndNotify()
        resetNoteView()
    }

    /**
     * Flips the flag on the in-memory note and swaps the star to match the new value.
     */
    fun toggleFavorite() {
        viewModel.currentNote.setFavorite(!viewModel.currentNote.isMarkedFavorite)

        if (viewModel.currentNote.isMarkedFavorite) {
            findViewById<ImageView>(R.id.ivFavorite)
                .setImageDrawable(IconUtils.getDrawableById(this, R.drawable.ic_note_detail_favorite_active))
        } else {
            findViewById<ImageView>(R.id.ivFavorite)
                .setImageDrawable(IconUtils.getDrawableById(this, R.drawable.ic_note_detail_favorite))
        }
    }

    /**
     * Returns early when the state does not change, so repeated focus events don't rewrite the
     * body or move the cursor. The body is reloaded from the stored note text, the cursor goes to
     * the end, and the link mask is 0 while editing.
     */
    fun setEditing(editing: Boolean = true) {
        if (viewModel.isEditing == editing) return

        viewModel.isEditing = editing

        saveMenuItem?.isVisible = editing

        findViewById<TextView>(R.id.etContent).text = viewModel.currentNote.notes
        findViewById<EditText>(R.id.etContent).setSelection(this@NoteActivity.findViewById<EditText>(R.id.etContent).length())

        Linkify.addLinks(findViewById<EditText>(R.id.etContent), if (editing) 0 else linkifyMask)
    }

    /**
     * Runs after every save. It leaves edit mode, restores the draft, shows the stored title,
     * hides save and enables delete. A launch that carried shared content finishes through
     * showSavedAndFinish. Otherwise a rating prompt may appear, and it holds the activity only by
     * a weak reference.
     */
    fun resetNoteView() {
        hideKeyboard()

        supportActionBar?.title = ""

        setEditing(false)

        viewModel.restoreDraft()

        findViewById<TextView>(R.id.etTitle).text = viewModel.currentNote.titleText

        saveMenuItem?.isVisible = false
        findViewById<BottomBarView>(R.id.bottomBar).setDeleteEnable(true)
        if (hasSharedContent(intent)) {
            showSavedAndFinish(this)
        } else {
            RateMeManager.showRateMe(WeakReference(this))
        }
    }

    /**
     * Collapses the other sheet first, then toggles the target. An expanded sheet collapses, and
     * any other state expands. For example, tapping the tag button while the palette is open
     * collapses the palette and expands the tags.
     */
    fun toggleSheets(useBehavior: BottomSheetBehavior<View>?, closeBehavior: BottomSheetBehavior<View>?) {
        closeBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        useBehavior?.state = if (useBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
            BottomSheetBehavior.STATE_COLLAPSED
        } else {
            BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Only the positive button deletes, through finishNote. Cancel or dismissing the dialog leaves
     * the note as it is.
     */
    private fun showExitConfirmDialog() {
        hideKeyboard()
        AlertDialog.Builder(this).apply {
            setTitle(R.string.delete_note_title)
            setCancelable(true)
            setMessage(R.string.delete_note_message)
            setPositiveButton(getString(R.string.delete)) { _, _ -> finishNote() }
            setNegativeButton(SymantecR.string.cancel, null)
            show()
        }
    }

    /**
     * OK deletes uploaded files only when deleteCreated is true, discards the edits, and sets
     * changesDiscarded before leaving so onPause skips its save. It calls the base back handling
     * so this activity's own checks do not show the dialog again.
     */
    fun showDiscardDialog(deleteCreated: Boolean = false) {
        hideKeyboard()
        AlertDialog.Builder(this).apply {
            setTitle(R.string.delete_note_title)
            setCancelable(true)
            setMessage(R.string.discard_message)
            setPositiveButton(getString(SymantecR.string.ok)) { _, _ ->
                if (deleteCreated) viewModel.deleteCreatedFiles()
                viewModel.discardChanges()
                changesDiscarded = true
                super@NoteActivity.onBackPressed()
            }
            setNegativeButton(SymantecR.string.cancel, null)
            show()
        }
    }

    private fun setEditMode(editing: Boolean) {
        // The card's layout params are cast to FrameLayout.LayoutParams. While editing, the bar is
        // hidden and all four margins are equal. Otherwise the bar shows and the bottom margin
        // uses next_margin_bottom.
        val p = findViewCached(R.id.noteContainer)?.layoutParams as FrameLayout.LayoutParams
        if (editing) {
            setEditing()
            findViewById<BottomBarView>(R.id.bottomBar).visibility = View.GONE
            p.setMargins(
                resources.getDimensionPixelOffset(R.dimen.next_margin),
                resources.getDimensionPixelOffset(R.dimen.next_margin),
                resources.getDimensionPixelOffset(R.dimen.next_margin),
                resources.getDimensionPixelOffset(R.dimen.next_margin)
            )
        } else {
            findViewById<BottomBarView>(R.id.bottomBar).visibility = View.VISIBLE
            p.setMargins(
                resources.getDimensionPixelOffset(R.dimen.next_margin),
                resources.getDimensionPixelOffset(R.dimen.next_margin),
                resources.getDimensionPixelOffset(R.dimen.next_margin),
                resources.getDimensionPixelOffset(R.dimen.next_margin_bottom)
            )
        }
        // Assigning the changed params back makes the card lay out again with the new margins.
        findViewById<CardView>(R.id.noteContainer).layoutParams = p
    }

    //paint status bar
    private fun setStatusBarColor(@ColorInt color: Int) {
        // The translucent flag is cleared and system-bar backgrounds are enabled so that
        // statusBarColor is drawn.
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = color
        }

    }

    private fun tintToolbar(@ColorInt color: Int) {
        toolbar.navigationIcon?.setTint(color)
        // Before the menu exists, the save icon is not tinted here.
        saveMenuItem?.icon?.setTint(color)
        toolbar.setTitleTextColor(color)
    }

    private fun finishNote() {
        // The note is deleted through the view model before the screen closes.
        viewModel.deleteAndNotify()
        // Like the discard dialog, this calls the base back handling so the unsaved-change checks
        // are skipped after deleting.
        super.onBackPressed()
    }

    fun toggleSoftKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // This toggles rather than shows, so tapping the card while the keyboard is up hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * This has a side effect: the current field text is written into the note's data before the view
     * model compares, so every call refreshes the tracked values.
     */
    fun hasUnsavedChangesFromFields(): Boolean {
        viewModel.currentNote.apply {
            data.notes.value = findViewById<EditText>(R.id.etContent).text.toString()
            data.title.value = findViewById<EditText>(R.id.etTitle).text.toString()
        }

        return viewModel.hasUnsavedChanges()
    }

    /**
     * Keeps only the tags linked to this note's record. The comparison uses ordered arrays, so the
     * same names in a different order, such as [work, home] against [home, work], still trigger
     * setTags.
     */
    fun updateTagsInNote(tagList: List<Tag>) {
        val currentTags = tagList.filter { it.hasRecord(viewModel.currentNote.recordId, RecordType.NOTE) }
        val updatedTagNames = currentTags.map { it.name }

        // Check if the current tags differ from the updated tags
        if (!viewModel.currentNote.tagSet.toTypedArray().contentEquals(updatedTagNames.toTypedArray())) {
            viewModel.currentNote.setTags(updatedTagNames)
        }

    }

    /**
     * Writes the color to the note first, because applyNoteColor reads it back from the note.
     */
    fun onPaletteColorSelected(color: Int) {
        viewModel.currentNote.setColorInt(color)
        applyNoteColor()
    }
}
