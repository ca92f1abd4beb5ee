/*
 * Shows a full-size preview of a stored GIF. When the view is created, it asks the file repository
 * for the FULLPRE size and hides the progress bar. It then either hands the bytes to Glide or
 * reveals the no-internet placeholder. Views other than those bound in onCreateView are fetched
 * through a small id cache, which onDestroyView clears. Sharing is passed to the base class's
 * downloadAndShareFile, and rotation does nothing.
 */
package com.brarilia.passwordmanager.notes.files.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.filemanager.FileResult
import com.brarilia.passwordmanager.data.filemanager.constants.PhotoSize
import com.brarilia.passwordmanager.data.filemanager.hasData
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.tracking.logEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class GifPreviewFragment : BaseFilePreviewFragment() {

    companion object {
        /**
         * Stores the four values in the arguments bundle under bare string keys, so the framework
         * can rebuild the fragment with them after recreation.
         */
        fun newInstance(fileId: String, fileName: String, fileExtension: String, analyticContext: String): Fragment {
            val argsBundle = Bundle().apply {
                putString("EXTRA_FILE_ID", fileId)
                putString("EXTRA_FILE_NAME", fileName)
                putString("EXTRA_FILE_EXTENSION", fileExtension)
                putString("EXTRA_ANALYTIC_CONTEXT", analyticContext)
            }

            return GifPreviewFragment().apply {
                arguments = argsBundle
            }
        }
    }


    /**
     * Declared true here, while PhotoPreviewFragment starts its own isLicensed at false.
     */
    override val isLicensed = true

    // Views looked up by id, cached until the view is destroyed
    private var viewCache = mutableMapOf<Int, View>()
    /**
     * The lambda's return null leaves the map untouched when there is no view or no such id, so a
     * later call looks the id up again instead of caching a miss.
     */
    fun findCachedView(id: Int): View? =
        viewCache.getOrPut(id) { view?.findViewById(id) ?: return null }

    fun clearViews() {
        viewCache.clear()
    }

    private lateinit var ivPhoto: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_photo_preview, container, false)
        ivPhoto = rootView.findViewById(R.id.photoView)
        progressBar = rootView.findViewById(R.id.progressBar)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the cache here stops views from the destroyed hierarchy being handed back once
        // onCreateView inflates a new one.
        clearViews()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fileRepository.getFile(PManagerApplication.instance, fileId, PhotoSize.FULLPRE) {
            // Hidden before the result is checked, so the spinner goes away on both success and
            // failure.
            progressBar.visibility = View.GONE
            // The callback can arrive after the fragment has left its activity, and the activity
            // check skips Glide in that case.
            if (it.hasData() && activity != null) {
                logEvent(Tracking.fileViewed, mapOf("source" to "mobilePreview", "context" to analyticContext))
                // With the disk cache off and the memory cache skipped, Glide keeps no copy of the
                // decoded bytes after display.
                Glide.with(this).load((it as FileResult.Success<ByteArray>).data).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(ivPhoto)
            } else {
                val noInternetPLaceHolder = findCachedView(R.id.noInternetPlaceHolder) as Group?
                noInternetPLaceHolder?.run {
                    visibility = View.VISIBLE
                    (findCachedView(R.id.tvTitle) as TextView).text = ""
                }
            }
        }
    }

    override fun onShareClicked() {
        downloadAndShareFile()
    }

    override fun onRotateClicked() {
        // Nothing to do for GIFs
    }

}
