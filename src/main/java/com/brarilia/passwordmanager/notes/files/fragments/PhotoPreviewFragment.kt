/*
 * Shows a reduced preview (MOBPRE) of a stored photo and lets the user rotate it in 90-degree
 * steps, share a full-size copy, or tap through to PhotoViewActivity. onViewCreated loads the
 * preview through the file repository and Glide, and binds the tap listener only after a
 * successful load. onRotateClicked records the view's size while it is upright and animates
 * rotation and scale, with canAnimate blocking new turns while one runs. onShareClicked fetches
 * the FULLPRE bytes, writes them through MediaStoreHelper, opens a share chooser and schedules the
 * saved entry for deletion.
 */
package com.brarilia.passwordmanager.notes.files.fragments

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.filemanager.FileResult
import com.brarilia.passwordmanager.data.filemanager.constants.PhotoSize
import com.brarilia.passwordmanager.data.filemanager.errorMessageOrEmpty
import com.brarilia.passwordmanager.data.filemanager.hasData
import com.brarilia.passwordmanager.notes.files.PhotoViewActivity
import com.brarilia.passwordmanager.services.DeletePhotoWorker
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.tracking.logEvent
import com.brarilia.passwordmanager.utils.makeBold
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import app.image.MediaStoreHelper
import timber.log.Timber

class PhotoPreviewFragment : BaseFilePreviewFragment() {

    companion object {
        /**
         * Arguments go under the same bare keys as in GifPreviewFragment, so the framework
         * restores them when it recreates the fragment.
         */
        fun newInstance(fileId: String, fileName: String, fileExtension: String, analyticContext: String): Fragment {
            val argsBundle = Bundle().apply {
                putString("EXTRA_FILE_ID", fileId)
                putString("EXTRA_FILE_NAME", fileName)
                putString("EXTRA_FILE_EXTENSION", fileExtension)
                putString("EXTRA_ANALYTIC_CONTEXT", analyticContext)
            }

            return PhotoPreviewFragment().apply {
                arguments = argsBundle
            }
        }
    }

    override var isLicensed = false

    // Views looked up by id, cached until the view is destroyed
    private var viewCache = mutableMapOf<Int, View>()
    fun findCachedView(id: Int): View? =
        viewCache.getOrPut(id) { view?.findViewById(id) ?: return null }

    fun clearViews() {
        viewCache.clear()
    }

    private lateinit var ivPhoto: ImageView

    /**
     * Width and height of the view captured at the last upright rotation; they feed the scale
     * ratio used when turning away from upright.
     */
    private var originalWidth = 0
    private var originalHeight = 0
    /**
     * False from animation start to animation end, so rotate taps during a running turn are
     * ignored.
     */
    private var canAnimate = true



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_photo_preview, container, false)
        ivPhoto = rootView.findViewById(R.id.photoView)
        progressBar = rootView.findViewById(R.id.progressBar)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fileRepository.getFile(PManagerApplication.instance, fileId, PhotoSize.MOBPRE) {
            progressBar.visibility = View.GONE
            if (it.hasData() && activity != null) {
                logEvent(Tracking.fileViewed, mapOf("source" to "mobilePreview", "context" to analyticContext))
                Glide.with(this).load((it as FileResult.Success<ByteArray>).data).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(ivPhoto)
                // Bound only on success, so a failed load leaves the image without a tap action.
                bindClickListener()
            } else {
                val noInternetPlaceHolder = findCachedView(R.id.noInternetPlaceHolder) as Group?
                noInternetPlaceHolder?.run {
                    visibility = View.VISIBLE
                    (findCachedView(R.id.tvTitle) as TextView).text = this@PhotoPreviewFragment.context?.getString(R.string.cant_download_the_image)?.makeBold()
                    // The tvMessage line stays visible only for failure code 504, and every other
                    // code hides it; the title always shows the bold cannot-download text.
                    if ((it as FileResult.Failure).code != 504) {
                        (findCachedView(R.id.tvMessage) as TextView).visibility = View.GONE
                    }
                }
            }
        }
    }

    override fun onShareClicked() {
        fileRepository.getFile(PManagerApplication.instance, fileId, PhotoSize.FULLPRE) {
            // The fetch is asynchronous; if the fragment has been removed meanwhile, startActivity
            // would have no host, so the result is dropped.
            if (!isAdded) return@getFile
            if (it.hasData()) {
                val photoUri = MediaStoreHelper.saveImage(PManagerApplication.instance, (it as FileResult.Success<ByteArray>).data, fileName)
                val share = Intent(Intent.ACTION_SEND)
                share.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                share.putExtra(Intent.EXTRA_STREAM, photoUri)
                share.type = "image/png"
                startActivity(Intent.createChooser(share, "Share image via"))
                // Deletion is scheduled by the last path segment of the URI returned from
                // MediaStoreHelper.
                DeletePhotoWorker.scheduleDeletion(PManagerApplication.instance, photoUri?.lastPathSegment ?: "")
            } else {
                Timber.e("Error while saving decrypted image: ${it.errorMessageOrEmpty()}")
            }
        }
    }

    override fun onRotateClicked() {
        // Size is captured only while upright, so the ratio always uses the unrotated layout; for
        // example, a 600 by 900 view gives 600/900 ≈ 0.67.
        if (ivPhoto.isUpright()) {
            originalHeight = ivPhoto.height
            originalWidth = ivPhoto.width
        }
        // isUpright is read before the animation starts, so it reflects the current angle. From 0
        // degrees, the turn to 90 scales by width/height (0.67 above). From 90 degrees, the turn
        // to 180 scales back to 1.
        if (canAnimate) {
            // Turning away from upright scales the image to fit the swapped width and height
            ivPhoto.animate().rotationBy(90f).scaleX(if (ivPhoto.isUpright()) originalWidth * 1f / originalHeight else 1f)
                .scaleY(if (ivPhoto.isUpright()) originalWidth * 1f / originalHeight else 1f)
                .setDuration(200)
                .setInterpolator(LinearInterpolator())
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}

                    override fun onAnimationEnd(animation: Animator) {
                        canAnimate = true
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationStart(animation: Animator) {
                        canAnimate = false
                    }
                })
                .start()
        }
    }

    // True when the rotation is a multiple of 180 degrees
    private fun ImageView.isUpright(): Boolean {
        // Example: a rotation of 270 gives angle 3, which is odd, so not upright; a rotation of
        // 180 gives 2, which is upright.
        val angle = rotation / 90
        return (angle.toFloat() % 2 == 0f)
    }

    private fun bindClickListener() {
        // Reads ivPhoto.rotation at tap time, not at bind time, so turns made after loading are
        // passed on too.
        ivPhoto.setOnClickListener { context?.run { PhotoViewActivity.start(this, fileId, ivPhoto.rotation, analyticContext) } }
    }

}
