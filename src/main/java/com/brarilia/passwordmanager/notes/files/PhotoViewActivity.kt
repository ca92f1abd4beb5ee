/*
 * Shows one attached photo full screen. onCreate reads the photo id, rotation angle and analytics
 * context from the launch intent, then asks the session's file repository for the FULLPRE size.
 * The callback decodes the bytes, applies the rotation, hands the bitmap to a PhotoView and hides
 * the progress bar. start builds the matching intent.
 */
package com.brarilia.passwordmanager.notes.files

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.data.filemanager.FileResult
import com.brarilia.passwordmanager.data.filemanager.constants.PhotoSize
import com.brarilia.passwordmanager.data.filemanager.hasData
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.tracking.logEvent
import com.github.chrisbanes.photoview.PhotoView
import app.di.AppComponentHolder

class PhotoViewActivity : LockAppCompatActivity() {
    /**
     * Same id-to-view cache as in FileListActivity: a stored null is looked up again on the next
     * call.
     */
    private val viewCache: MutableMap<Int, View?> = mutableMapOf()

    private fun <T: View> findViewCached(id: Int): T? =
        viewCache.getOrPut(id) { findViewById(id) } as T?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_view)

        // A missing photo id skips loading entirely and leaves the progress bar visible; a missing
        // angle means 0 and a missing context means an empty string.
        val selectedPhotoId = intent?.getStringExtra(EXTRA_SELECTED_PHOTO_ID)
        val rotationAngle = intent?.getFloatExtra(EXTRA_SELECTED_PHOTO_ROTATION_ANGLE, 0f) ?: 0f
        val analyticContext = intent?.getStringExtra(EXTRA_ANALYTIC_CONTEXT) ?: ""

        if (selectedPhotoId != null) {
            val repo = AppComponentHolder.getSessionComponent().fileRepository
            repo.getFile(this.applicationContext, selectedPhotoId, PhotoSize.FULLPRE) {
                // Only results with data are logged and shown, so otherwise the progress bar stays
                // up. The cast relies on hasData implying a Success result.
                if (it.hasData()) {
                        logEvent(Tracking.fileViewed, mapOf(
                            "source" to "fullSize",
                            "context" to analyticContext))

                        val photoData = (it as FileResult.Success<ByteArray>).data
                        var bitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.size)

                        // For example, 180 gives 2 rem 2 = 0, so the view itself is rotated. 90
                        // gives 1 and 45 gives 0.5, so both rotate the pixels instead;
                        // createBitmap with the rotation matrix returns a bitmap whose bounds
                        // follow the turn, and true asks for filtering.
                        when {
                            (rotationAngle / 90).rem(2) == 0f -> {
                                findViewCached<PhotoView>(R.id.photoView)!!.rotation = rotationAngle
                            }
                            else -> {
                                val matrix = Matrix()
                                matrix.postRotate(rotationAngle)

                                bitmap = Bitmap.createBitmap(
                                    bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                            }
                        }

                    findViewCached<PhotoView>(R.id.photoView)!!.setImageBitmap(bitmap)
                    findViewCached<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
                }
            }
        }
    }

    companion object {
        private const val EXTRA_SELECTED_PHOTO_ID = "PhotoViewActivity:EXTRA_SELECTED_PHOTO_ID"
        private const val EXTRA_SELECTED_PHOTO_ROTATION_ANGLE = "PhotoViewActivity:EXTRA_SELECTED_PHOTO_ROTATION_ANGLE"
        private const val EXTRA_ANALYTIC_CONTEXT = "PhotoViewActivity:EXTRA_ANALYTIC_CONTEXT"

        /**
         * Unlike FileListActivity.start, this ignores launchActivity's result and returns nothing.
         */
        fun start(
            context: Context,
            selectedPhotoId: String,
            rotationAngle: Float,
            analyticContext: String
        ) {
            val intent = Intent(context, PhotoViewActivity::class.java)
            intent.putExtra(EXTRA_SELECTED_PHOTO_ID, selectedPhotoId)
            intent.putExtra(EXTRA_SELECTED_PHOTO_ROTATION_ANGLE, rotationAngle)
            intent.putExtra(EXTRA_ANALYTIC_CONTEXT, analyticContext)
            LockAppCompatActivity.launchActivity(context, intent)
        }
    }
}
