/*
 * Receives load progress from an ImageLoader; implementing onLoadStarted is optional.
 */
package app.image

import android.graphics.Bitmap

interface ImageLoadCallback {
    fun onLoadStarted() {}

    fun onResourceReady(bitmap: Bitmap?)

    fun onLoadFailed()
}
