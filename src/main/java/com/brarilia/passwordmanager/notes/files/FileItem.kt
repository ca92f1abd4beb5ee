/*
 * Shows one vault file record as a FastAdapter list row: its title, a not-synced marker or a type
 * icon, and a thumbnail loaded asynchronously. bindView first checks the local file store for a
 * pending copy. It then requests the thumbnail and draws it with Glide only if the row is still
 * shown. unbindView clears the image so a recycled row starts empty.
 */
package com.brarilia.passwordmanager.notes.files

import android.annotation.SuppressLint
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.filemanager.FileRepository
import com.brarilia.passwordmanager.data.filemanager.FileResult
import com.brarilia.passwordmanager.data.filemanager.constants.PhotoSize
import com.brarilia.passwordmanager.data.filemanager.hasData
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.tracking.logEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import app.di.AppComponentHolder
import fileutils.FileTypeIcons
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import app.vault2.VaultItem

class FileItem(val file: VaultItem, val analyticContext: String) :
    AbstractItem<FileItem.ViewHolder>() {

    override val layoutRes: Int = R.layout.file_item_list_item
    /**
     * Type and identifier both derive from the id's hash, so each file gets its own view type and
     * rows with the same id count as the same item.
     */
    override val type: Int = file.id.hashCode()
    override var identifier: Long = file.id.hashCode().toLong()

    override fun getViewHolder(v: View): ViewHolder = ViewHolder(v)

    class ViewHolder(val view: View) : FastAdapter.ViewHolder<FileItem>(view) {

        private val photoView: ImageView = view.findViewById(R.id.ivPhoto)
        private val emptyIconView: ImageView = view.findViewById(R.id.ivEmptyIcon)
        private val notSyncedView: FrameLayout = view.findViewById(R.id.ivNotSynced)
        private val titleView: TextView = view.findViewById(R.id.tvTitle)

        @SuppressLint("SetTextI18n", "DefaultLocale")
        override fun bindView(item: FileItem, payloads: List<Any>) {
            titleView.text = item.file.displayName
            val context = view.context
            // A local copy under this id marks the file as not yet synced; the type icon is only
            // set when no such copy exists.
            if (FileRepository.containsFileId(context, item.file.id)) {
                notSyncedView.visibility = View.VISIBLE
            } else {
                notSyncedView.visibility = View.GONE
                // The type string is lowercased before lookup, so "PDF" and "pdf" give the same
                // icon.
                val fileIconRes = FileTypeIcons[item.file.data.type.value.toLowerCase()]
                emptyIconView.setImageResource(fileIconRes)
            }

            // The result arrives through a callback, possibly after the row has scrolled away.
            AppComponentHolder.getSessionComponent().fileRepository.getFile(
                PManagerApplication.instance,
                item.file.id,
                PhotoSize.THUMB
            ) {
                // Stale results for rows no longer shown are ignored; the cast is safe only
                // because hasData was checked first.
                if (it.hasData() && view.isShown) {
                    logEvent(Tracking.fileViewed, mapOf("source" to "thumbnail", "context" to item.analyticContext))
                    // Disk and memory caching are turned off, so every bind loads the thumbnail
                    // again.
                    Glide.with(view.context)
                        .load((it as FileResult.Success).data)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(photoView)
                    emptyIconView.visibility = View.GONE
                }
            }
        }

        override fun unbindView(item: FileItem) {
            // Clearing the image prevents a recycled row from showing the previous file's
            // thumbnail.
            photoView.setImageDrawable(null)
        }
    }
}
