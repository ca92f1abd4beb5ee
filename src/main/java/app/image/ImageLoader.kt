/*
 * Takes a URL, then either loads it into an ImageView or delivers it through display.
 */
package app.image

import android.widget.ImageView

interface ImageLoader {

    fun loadInto(imageView: ImageView)
    fun setUrl(url: String?): ImageLoader
    fun display()
}
