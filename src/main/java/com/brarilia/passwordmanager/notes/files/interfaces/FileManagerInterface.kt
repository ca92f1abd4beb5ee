/*
 * Lets an activity show one record's attachments in a grid. The implementing activity supplies the
 * adapters, view model, fragment manager and optional views, and the default methods wire them
 * together. Call initialize first: it binds the grid, registers the observers and uploads any
 * shared URIs or text found in the intent. Each repository update is filtered to the current
 * record, sorted by date and put into the item adapter, which also shows or hides the card. Adding
 * an attachment waits for a known license state, then opens the attachment sheet or an upgrade
 * dialog that leads to the pro landing screen.
 */
package com.brarilia.passwordmanager.notes.files.interfaces

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import app.vault2.ItemDateComparator
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.data.models.fileModels.VaultFileEntities
import com.brarilia.passwordmanager.licensing.LicensingTracking
import com.brarilia.passwordmanager.licensing.activities.ProLandingActivity
import com.brarilia.passwordmanager.notes.files.FileItem
import com.brarilia.passwordmanager.notes.files.FileListActivity
import com.brarilia.passwordmanager.notes.files.UploadFilesViewModel
import com.brarilia.passwordmanager.notes.files.fragments.AddAttachmentFragment
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.tracking.logEvent
import com.brarilia.passwordmanager.tracking.parentTypeToName
import com.brarilia.passwordmanager.utils.error.showErrorDialog
import com.google.android.material.appbar.AppBarLayout

interface FileManagerInterface {

    fun getAdapter(): FastAdapter<FileItem>

    fun getFileItems(): ItemAdapter<FileItem>

    fun getViewModel(): UploadFilesViewModel

    fun getSupportFragmentManager(): FragmentManager

    fun getRecyclerView(): RecyclerView?

    fun getCardView(): CardView?

    fun getScrollView(): View?

    fun getAppBarLayout(): AppBarLayout? = null

    fun initialize(activity: LockAppCompatActivity) {
        // Three columns per row; both lines do nothing when no RecyclerView is supplied.
        getRecyclerView()?.layoutManager = GridLayoutManager(activity, 3)
        getRecyclerView()?.adapter = getAdapter()

        observeViewModel(activity)

        activity.intent?.let {
            // The two extras are handled independently, so an intent with both a URI list and
            // plain text starts two uploads.
            it.getParcelableArrayListExtra<Uri>("EXTRA_ATTACHMENTS_URI_LIST")?.let { uriList ->
                getViewModel().uploadFiles(getViewModel().trackingSource, uriList.toList())
            }
            it.getStringExtra("EXTRA_ATTACHMENTS_PLAIN_TEXT")?.let { text ->
                getViewModel().uploadSharedText(getViewModel().trackingSource, text)
            }
        }
    }

    fun onAddAttachmentClicked(activity: LockAppCompatActivity) {
        val context = parentTypeToName(getViewModel().trackingSource.recordType)
        logEvent(Tracking.fileAdd, mapOf("context" to context))
        // The license value may still be null at first; nulls are skipped, and the observer
        // removes itself after the first real value, so one click produces at most one sheet or
        // dialog.
        getViewModel().licensed.observe(activity, object : Observer<Boolean?> {
            override fun onChanged(licensed: Boolean?) {
                if (licensed == null) return
                getViewModel().licensed.removeObserver(this)

                if (!licensed) {
                    showUpgradeDialog(activity)
                    return
                }
                fun create() = AddAttachmentFragment.newInstance(getViewModel().trackingSource.recordType)
                create().showAttachmentSheet(getSupportFragmentManager())
            }
        })
    }

    fun openProLanding(activity: LockAppCompatActivity) {
        LicensingTracking.trackGetProClicked("files & photos")
        ProLandingActivity.start(activity)
    }

    /**
     * Checks the same two extra keys that initialize reads.
     */
    fun hasSharedContent(intent: Intent): Boolean {
        return intent.hasExtra("EXTRA_ATTACHMENTS_URI_LIST") || intent.hasExtra("EXTRA_ATTACHMENTS_PLAIN_TEXT")
    }

    // Does nothing by default; implementers may override.
    fun onAttachmentResult(activity: LockAppCompatActivity, requestCode: Int, resultCode: Int) {
    }

    private fun observeViewModel(activity: LockAppCompatActivity) {
        val context = parentTypeToName(getViewModel().trackingSource.recordType)

        // Each emission rebuilds the whole list from the map; a null map leaves the grid as it
        // was.
        getViewModel().filesRepo.recordsLiveData.observe(activity, { entities ->
            entities?.let { map ->
                val items = VaultFileEntities
                    .findEntities(map, getViewModel().trackingSource.recordId, getViewModel().trackingSource.recordType)
                    .sortedWith(ItemDateComparator())
                    .map { FileItem(it, context) }
                // Replaces all current items rather than merging with them.
                getFileItems().set(items)

                // An empty result hides the attachments card.
                updateAttachmentsVisibility(items.size != 0)
            }
        })

        // Opens the file list for this record at the tapped file; returning true marks the click
        // as handled.
        getAdapter().onClickListener = { _, _, item, _ ->
            FileListActivity.start(
                activity,
                getViewModel().trackingSource.recordId,
                getViewModel().trackingSource.recordType,
                item.file.id
            )
            true
        }

        getViewModel().uploadedFileId.observe(activity, { recId ->
            if (!recId.isNullOrEmpty()) {
                // Finds the item whose identifier equals the uploaded id's hash code, as a Long,
                // and redraws it.
                val adapterPosition = getAdapter().getPosition(recId.hashCode().toLong())
                getAdapter().notifyAdapterItemChanged(adapterPosition)
            }
        })

        // A null message shows no dialog.
        getViewModel().errorMessages.observe(activity, {
            it?.let { showErrorDialog(activity, R.string.Edit_transferringFiles_Error, it) }
        })
    }

    private fun showUpgradeDialog(activity: LockAppCompatActivity) {
        activity.hideKeyboard()

        AlertDialog.Builder(activity).apply {
            setTitle(R.string.General_stringPro)
            setCancelable(true)
            setMessage(R.string.Sharing_sharedNotePro_Message)

            // Confirming leads to the pro landing screen via onUpgradeConfirmed.
            setPositiveButton(R.string.General_stringPro) { dialog, which ->
                onUpgradeConfirmed(activity, dialog, which)
            }

            // A null listener means Cancel only dismisses the dialog.
            setNegativeButton(R.string.General_stringCancel, null)

            show()
        }
    }

    private fun onUpgradeConfirmed(activity: LockAppCompatActivity, dialog: DialogInterface, which: Int) {
        openProLanding(activity)
    }

    fun showSavedAndFinish(activity: LockAppCompatActivity) {
        Toast.makeText(activity, activity.getString(R.string.Edit_saved_Message), Toast.LENGTH_LONG).show()
        // Handler() binds to the calling thread's looper, so this must run on the UI thread; the
        // 1000 ms delay lets the toast appear before the activity closes.
        Handler().postDelayed({ finishWithResult(activity) }, 1000)
    }

    private fun finishWithResult(activity: LockAppCompatActivity) {
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    private fun updateAttachmentsVisibility(isVisible: Boolean) {
        // Without a card, neither visibility nor scrolling changes.
        val cardView = getCardView() ?: return
        cardView.visibility = if (isVisible) View.VISIBLE else View.GONE

        // Scrolls only once the view model holds uploaded file ids, not on every list refresh.
        if (isVisible && getViewModel().uploadedFileIds.isNotEmpty()) {
            // post defers the scroll until after the pending layout, so the child's bottom
            // includes the new items; other view types are not scrolled.
            when (val view = getScrollView()) {
                is ScrollView -> view.post { scrollToBottom(view) }
                is NestedScrollView -> view.post { scrollNestedToBottom(view) }
            }
        }
    }

    private fun scrollToBottom(view: ScrollView) {
        // Targets the bottom edge of the first child; with no child this scrolls to the top.
        view.smoothScrollTo(0, view.getChildAt(0)?.bottom ?: 0)
    }

    private fun scrollNestedToBottom(view: NestedScrollView) {
        // Collapses the app bar, if one is supplied, before scrolling.
        getAppBarLayout()?.setExpanded(false)
        view.smoothScrollTo(0, view.getChildAt(0)?.bottom ?: 0)
    }
}
