/*
 * Defines image variants, each pairing a filename suffix and Bitmap compression format with a
 * target height and width, plus a quality defaulting to 85.
 */
package com.brarilia.passwordmanager.data.filemanager.constants

import android.graphics.Bitmap.CompressFormat
import android.graphics.Bitmap.CompressFormat.JPEG
import android.graphics.Bitmap.CompressFormat.PNG

enum class PhotoSize(val suffix: String, val fileFormat: CompressFormat,
                     val height: Int, val width: Int, val compressionQuality: Int = 85) {
    THUMB("_thumb", PNG, 250, 250),
    MOBPRE("_mobpre", JPEG, 1242, 2688),
    /**
     * Unlike the other entries, this one has zero height and width.
     */
    FULLPRE("_fullpre", JPEG, 0, 0);
}
