/*
 * Wraps Glide behind the ImageLoader interface and reports progress to an optional
 * ImageLoadCallback. setUrl and setCallback only store values in mutable fields. loadInto and
 * display read those fields when they are called, so both setters must run first, and later
 * changes affect only later loads. loadInto shows the image in a view, while display fetches a
 * bitmap with no view and hands it to the callback.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition

class GlideImageLoader(private val context: Context) : ImageLoader {
    private var url: String? = null
    private var callback: ImageLoadCallback? = null

    override fun loadInto(imageView: ImageView) {
        Glide.with(context)
            .load(url)
            .centerCrop()
            .centerInside()
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    callback?.onLoadFailed()
                    // Returning false leaves Glide's normal failure handling for the view in
                    // place.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // The callback is told the load succeeded but gets no bitmap here. The
                    // drawable still reaches the view because false is returned.
                    callback?.onResourceReady(null)
                    return false
                }
            }).into(imageView)
    }

    override fun setUrl(url: String?): GlideImageLoader = apply { this@GlideImageLoader.url = url }

    override fun display() {
        Glide.with(context).asBitmap()
            .load(url)
            .into(object : CustomTarget<Bitmap>() {
                override fun onLoadStarted(placeholder: Drawable?) {
                    callback?.onLoadStarted()
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    callback?.onResourceReady(resource)
                }

                // The target keeps no reference to the bitmap, so there is nothing to drop when
                // Glide clears it.
                override fun onLoadCleared(placeholder: Drawable?) = Unit

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    callback?.onLoadFailed()
                }
            })
    }

    fun setCallback(imageLoadCallback: ImageLoadCallback): ImageLoader = apply { callback = imageLoadCallback }
}
