/*
 * Turns Glide's callback loading into suspend functions. awaitBitmap sends a request into a
 * throwaway target and resumes the coroutine with the bitmap, or with null on failure. The two
 * loaders build URL and File requests that end in awaitBitmap.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Extensions to await Bitmap resources from Glide
 */
suspend fun RequestBuilder<Bitmap>.awaitBitmap(): Bitmap? = suspendCancellableCoroutine { cont ->
    into(object : CustomTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            cont.resume(resource)
        }

        // A failed load (no network, no icon) resumes with no bitmap.
        override fun onLoadFailed(errorDrawable: Drawable?) {
            cont.resume(null)
        }

        override fun onLoadCleared(placeholder: Drawable?) = Unit
    })
}

/**
 * Load a bitmap from a URL
 */
suspend fun loadBitmapFromUrl(context: Context, url: String?): Bitmap? {
    // A null or empty URL returns null at once and starts no Glide request.
    if (url.isNullOrEmpty()) return null

    return Glide.with(context)
        .asBitmap()
        .load(url)
        .awaitBitmap()
}

/**
 * Load a bitmap from a File
 */
suspend fun loadBitmapFromFile(context: Context, file: File, width: Int, height: Int): Bitmap? {
    // Both caches are skipped, so the file is decoded from disk on each call. override plus
    // centerCrop scales the image to cover width by height and trims what overflows.
    return Glide.with(context)
        .asBitmap()
        .load(file)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .skipMemoryCache(true)
        .apply(RequestOptions().override(width, height).centerCrop())
        .awaitBitmap()
}
