/*
 * Shows the files attached to one note, account or card in a swipeable pager, with delete, rotate
 * and share buttons. onCreate reads the parent id, parent type and selected file id from the
 * launch intent, then waits for the first licence list. Once that list arrives, setupPagerAdapter
 * builds the adapter and observes the files repository, refilling the pager on every change. The
 * buttons act on the adapter's current page. A deletion removes the file, stamps the parent record
 * with a new modification time, and lets the records observer reload the pager or close it.
 * Preview pages register a handler through addCallback, and that handler decides whether the pager
 * intercepts touches.
 */
package com.brarilia.passwordmanager.notes.files

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.brarilia.common.licensing.models.restful.License
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.PermissionHelper
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.data.dataRepos.FilesDataRepo
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.models.fileModels.VaultFileEntities
import com.brarilia.passwordmanager.licensing.LicensingHelper
import com.brarilia.passwordmanager.notes.files.fragments.BaseFilePreviewFragment
import com.brarilia.passwordmanager.notes.files.interfaces.AttachmentActionListener
import com.brarilia.passwordmanager.notes.files.interfaces.BackPressHandler
import com.brarilia.passwordmanager.notes.files.view.CustomViewPager
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.tracking.logEvent
import com.brarilia.passwordmanager.tracking.parentTypeToName
import com.brarilia.passwordmanager.utils.DateHelper
import com.brarilia.passwordmanager.utils.error.showRationale
import com.bumptech.glide.Glide
import app.di.AppComponentHolder
import app.vault2.ItemDateComparator
import app.vault2.VaultItem

class FileListActivity : LockAppCompatActivity(), FileActionsListener,
        CustomViewPager.OnInterceptTouchListener, AttachmentActionListener {
    /**
     * Caches views by id so repeated lookups skip findViewById. getOrPut treats a stored null as
     * absent, so an id that was not found is looked up again on the next call.
     */
    private val viewCache: MutableMap<Int, View?> = mutableMapOf()

    /**
     * The cast is unchecked, so asking for the wrong view type fails at the caller where the
     * result is used, not here.
     */
    private fun <T: View> findViewCached(id: Int): T? =
        viewCache.getOrPut(id) { findViewById(id) } as T?

    private lateinit var barLayout: View
    private lateinit var toolbar: Toolbar

    override fun setToolbarTitle(fileName: String) {
        // Logs a fileViewed event with source "swipe" and the parent's analytics context before
        // showing the given name as the toolbar title.
        logEvent(
          Tracking.fileViewed,
          mapOf("source" to "swipe",
            "context" to analyticsContext)
        )
        toolbar.title = fileName
    }

    override fun setRotateEnabled(enabled: Boolean) {
        findViewCached<ImageButton>(R.id.ivRotate)!!.isEnabled = !enabled
    }

    /**
     * These three fields are filled from the intent in onCreate; missing string extras become
     * empty strings.
     */
    private var parentId: String = ""
    private var parentType: RecordType = RecordType.NOTE
    private var selectedPhotoId: String = ""

    /**
     * Recomputed from parentType on every read, so an event logged before onCreate reads the
     * intent would carry the name for the NOTE default.
     */
    private val analyticsContext: String get() = parentTypeToName(parentType)

    private val filesRepo: FilesDataRepo = AppComponentHolder.getSessionComponent().filesDataRepo
    /**
     * Holds the licence list from the session's licensing repository, despite the name; onCreate
     * reads it only to decide pro benefits.
     */
    private val filesLiveData: MutableLiveData<List<License>> =
        AppComponentHolder.getSessionComponent().licensingRepo.licensesLiveData

    /**
     * Logs a swipe view each time a drag is released and the pager starts settling onto a page;
     * the other two callbacks do nothing.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
            if (ViewPager.SCROLL_STATE_SETTLING == state)
            logEvent(
              Tracking.fileViewed,
              mapOf(
                "source" to "swipe",
                "context" to analyticsContext)
            )
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit
        override fun onPageSelected(position: Int) = Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_list)
        setupToolbar()
        setupActionButtons()

        intent?.let {
            parentId = it.getStringExtra(EXTRA_PARENT_ID) ?: ""
            // The cast throws if the intent lacks a parent type; start always puts one in.
            parentType = it.getSerializableExtra(EXTRA_PARENT_TYPE) as RecordType
            selectedPhotoId = it.getStringExtra(EXTRA_SELECTED_PHOTO_ID) ?: ""
        }

        // The observer removes itself on the first value, so setupPagerAdapter runs at most once.
        // Without the removal, every licence update would create another adapter, another records
        // observer and another page listener.
        filesLiveData.observe(this, object: Observer<List<License>> {
            override fun onChanged(licenses: List<License>) {
                filesLiveData.removeObserver(this)
                setupPagerAdapter(LicensingHelper.hasProBenefits(licenses))
            }
        })
    }

    override fun onDestroy() {
        Glide.get(this).clearMemory()

        // Detaches the page listener added in setupPagerAdapter before super.onDestroy. The safe
        // call covers a pager that was never found.
        val viewPager = findViewCached<ViewPager>(R.id.viewPager)
        viewPager?.removeOnPageChangeListener(pageChangeListener)

        super.onDestroy()
    }

    /**
     * Wires all three buttons. disableActionButtons later replaces the rotate and share listeners
     * for users without pro benefits, so this must run first, which onCreate's call order ensures.
     */
    private fun setupActionButtons() {
        findViewCached<ImageButton>(R.id.ivDelete)!!.setOnClickListener {onDeleteClick()}
        findViewCached<ImageButton>(R.id.ivRotate)!!.setOnClickListener {onRotateClick()}
        findViewCached<ImageButton>(R.id.ivShare)!!.setOnClickListener {onShareClick()}
    }

    private fun setupToolbar() {
        // The toolbar is found inside the app bar layout. Both lateinit fields are set here,
        // before setToolbarTitle can touch toolbar.
        barLayout = findViewById<View>(R.id.appBarLayout)
        toolbar = barLayout.findViewById<View>(R.id.detail_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * BOTH only when a handler is registered and its isZooming() returns true, otherwise
     * NONE. isZooming() runs on every query, so its side effects repeat.
     */
    override fun getInterceptType(): CustomViewPager.InterceptType =
            pagerInterceptor
                    ?.takeIf {
                        it.isZooming()
                    }
                    ?.let {
                        CustomViewPager.InterceptType.BOTH
                    }
                    ?: CustomViewPager.InterceptType.NONE

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Set by addCallback and cleared by onDismiss. Only the latest handler is kept, and
     * getInterceptType reads it each time it runs.
     */
    private var pagerInterceptor: BackPressHandler? = null

    override fun onDismiss() {
        pagerInterceptor = null
    }

    override fun addCallback(handler: BackPressHandler) {
        pagerInterceptor = handler
    }

    /**
     * Every menu item, the Up arrow included, acts as back; returning true marks the item as
     * handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        onBackPressed()
        return true
    }

    private fun onDeleteClick() {
        showDeleteDialog()
    }

    private fun onRotateClick() {
        rotateCurrentFile()
    }

    /**
     * Deletion happens only on the positive button; cancel or a tap outside just dismisses the
     * dialog.
     */
    private fun showDeleteDialog() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setTitle(R.string.dialog_delete_attachment)
        builder.setCancelable(true)
        builder.setPositiveButton(
            getString(R.string.positive)
        ) { _, _ ->
            deleteCurrentFile()
        }
        builder.setNegativeButton(com.lanretro.idsc.api.R.string.cancel, null)
        builder.show()
    }

    private fun onShareClick() {
        // Sharing needs WRITE_EXTERNAL_STORAGE. If granted, the file is shared at once. If the
        // user chose never to be asked again, a rationale error appears. Otherwise the permission
        // is requested with code 1120, and the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(
                PManagerApplication.instance,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            shareCurrentFile()
        } else if (PermissionHelper.isDoNotAskAgain(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showRationale(R.string.general_error)
        } else {
            requestPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                1120
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Handles only code 1120 from onShareClick, passing shareCurrentFile to PermissionHelper
        // as the action for this permission.
        if (requestCode == 1120) {
            PermissionHelper.handleResult(this, {shareCurrentFile()}, Manifest.permission.WRITE_EXTERNAL_STORAGE, arrayOf(*permissions), grantResults)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun disableActionButtons() {
        // An alpha of 63 out of 255 leaves the rotate and share icons at roughly a quarter
        // opacity; the delete button keeps its look and its listener.
        findViewCached<ImageButton>(R.id.ivRotate)!!.imageAlpha = 63
        findViewCached<ImageButton>(R.id.ivShare)!!.imageAlpha = 63

        // No-op listeners replace those set in setupActionButtons, so taps on these buttons do
        // nothing.
        findViewCached<ImageButton>(R.id.ivRotate)!!.setOnClickListener { /* ignore */ }
        findViewCached<ImageButton>(R.id.ivShare)!!.setOnClickListener { /* ignore */ }
    }

    /**
     * Created only in setupPagerAdapter, after the first licence list arrives; rotate, share and
     * delete all read it, so they depend on that having happened.
     */
    lateinit var adapter: FilePagerAdapter

    private fun setupPagerAdapter(hasProBenefits: Boolean) {
        if (!hasProBenefits) disableActionButtons()

        adapter = FilePagerAdapter(
                supportFragmentManager,
                hasProBenefits,
                analyticsContext
        )

        findViewCached<CustomViewPager>(R.id.viewPager)!!.adapter = adapter
        // Stays registered for the activity's lifetime, so each change to the records map, a
        // deletion included, rebuilds this parent's file list and refreshes the pager.
        filesRepo.recordsLiveData.observe(this, object: Observer<HashMap<String, VaultItem>> {
            override fun onChanged(filesMap: HashMap<String, VaultItem>?) {
                if (filesMap != null) {
                    var selectedPhotoIndex = 0
                    // Page order follows ItemDateComparator applied to the files that findEntities
                    // returns for this parent id and type.
                    val filesList = VaultFileEntities.findEntities(filesMap, parentId, parentType)
                            .sortedWith(ItemDateComparator())

                    if (filesList.isNotEmpty()) {
                        // For example, with sorted ids [a, b, c] and selectedPhotoId b, the index
                        // is 1. If the id is absent, such as after that file was deleted, the
                        // result is -1, which is reset to 0 so the first page is shown.
                        selectedPhotoIndex = filesList.indexOfFirst { it.id == selectedPhotoId }
                        if (selectedPhotoIndex < 0) {
                            selectedPhotoIndex = 0
                        }

                        adapter.setItems(filesList)
                        // This runs after every update, so deleting a page moves back to the
                        // originally selected photo, or to the first page if that photo is gone;
                        // false skips the scroll animation.
                        findViewCached<CustomViewPager>(R.id.viewPager)!!.setCurrentItem(selectedPhotoIndex, false)
                    } else {
                        // An empty list, such as after deleting the last attachment, closes the
                        // screen.
                        onBackPressed()
                    }
                }
            }
        })

        findViewCached<CustomViewPager>(R.id.viewPager)!!.addOnPageChangeListener(pageChangeListener)
        findViewCached<CustomViewPager>(R.id.viewPager)!!.setOnInterceptTouchListener(this)
    }

    private fun rotateCurrentFile() {
        logEvent(Tracking.fileRotate, mapOf("context" to analyticsContext))
        // Only preview fragments react to rotate; any other current fragment ignores the click,
        // though the event is still logged.
        adapter.currentFragment.let {
            if (it is BaseFilePreviewFragment) {
                it.onRotateClicked()
            }
        }
    }

    private fun shareCurrentFile() {
        logEvent(Tracking.fileShared, mapOf("context" to analyticsContext))
        adapter.currentFragment.let {
            if (it is BaseFilePreviewFragment) {
                it.onShareClicked()
            }
        }
    }

    private fun deleteCurrentFile() {
        logEvent(Tracking.fileDeleted, mapOf("context" to analyticsContext))
        // Takes the item at the adapter's current position. The records observer then receives the
        // changed map and refreshes the pager.
        val file = adapter.getItems()[adapter.currentPosition]
        filesRepo.deleteById(file.id)
        // After the delete, the parent note, account or card gets the current GMT time as its
        // modification time; any other parent type only loses the file.
        when (parentType) {
            RecordType.NOTE -> markNoteModified(parentId)
            RecordType.ACCOUNT -> markAccountModified(parentId)
            RecordType.CARD -> markCardModified(parentId)
            else -> Unit
        }
    }

    private fun markAccountModified(recordId: String) {
        val repo = AppComponentHolder.getSessionComponent().accountsDataRepo
        // An unknown record id returns silently without saving; the card and note helpers below
        // follow the same rule.
        val record = repo.getAccountById(recordId) ?: return
        record.modifiedAt = DateHelper.currentTimestampGmt()
        repo.saveRecord(record, false)
    }

    private fun markCardModified(recordId: String) {
        val repo = AppComponentHolder.getSessionComponent().walletDataRepo
        val record = repo.findRecord(recordId) ?: return
        record.metadata.modifiedAt = DateHelper.currentTimestampGmt()
        repo.save(record, false)
    }

    private fun markNoteModified(recordId: String) {
        val repo = AppComponentHolder.getSessionComponent().notesDataRepo
        val note = repo.findById(recordId) ?: return
        note.updateModifiedAt(DateHelper.currentTimestampGmt())
        repo.save(note, false)
    }

    companion object {
        private const val EXTRA_PARENT_ID = "FileListActivity:EXTRA_PARENT_ID"
        private const val EXTRA_PARENT_TYPE = "FileListActivity:EXTRA_PARENT_TYPE"
        private const val EXTRA_SELECTED_PHOTO_ID = "FileListActivity:EXTRA_SELECTED_PHOTO_ID"

        /**
         * Packs the parent id, type and selected file id as the extras that onCreate reads, and
         * returns whatever launchActivity reports.
         */
        fun start(context: Context, parentId: String, parentType: RecordType, selectedPhotoId: String): Boolean {
            val intent = Intent(context, FileListActivity::class.java)
            intent.putExtra(EXTRA_PARENT_ID, parentId)
            intent.putExtra(EXTRA_PARENT_TYPE, parentType)
            intent.putExtra(EXTRA_SELECTED_PHOTO_ID, selectedPhotoId)
            return LockAppCompatActivity.launchActivity(context, intent)
        }
    }
}
