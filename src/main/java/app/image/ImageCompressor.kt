/*
 * Turns bitmaps into encoded byte arrays. decodeAndResize decodes a file, resizeBitmap scales the
 * result to a PhotoSize's bounds unless that size is FULLPRE, and compressBitmap encodes it with
 * the size's format and quality. A null result means decoding or encoding failed.
 */
package app.image

import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import com.brarilia.passwordmanager.data.filemanager.constants.PhotoSize
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

fun compressBitmap(bitmap: Bitmap, format: CompressFormat, quality: Int): ByteArray? {
    val outputStream = ByteArrayOutputStream()
    var bytes: ByteArray? = null

    try {
        val isResized = bitmap.compress(format, quality, outputStream)

        if (isResized) {
            bytes = outputStream.toByteArray()
        } else {
            "Image resized: $isResized"
        }

        // On the normal path the bitmap passed in is recycled, so callers must not use it
        // afterwards.
        bitmap.recycle()
        outputStream.close()

    } catch (e: IOException) {
        e.localizedMessage ?: e.toString()
    }

    return bytes
}

fun resizeBitmap(original: Bitmap, photoSize: PhotoSize): ByteArray? {
    var b = original
    if (photoSize != PhotoSize.FULLPRE) {
        val targetWidth = photoSize.width
        val targetHeight = photoSize.height
        // Scale so that both sides fit within the photo size bounds
        val oldWidth: Int = b.getWidth()
        val oldHeight: Int = b.getHeight()
        // Example with bounds 1024 by 768: a 4000 by 3000 photo gets 1024/4000 = 0.256. Its short
        // side becomes 768, which is not above 768, so the result is 1024 by 768.
        var scaleFactor: Double =
            targetWidth / kotlin.math.max(oldWidth, oldHeight).toDouble()
        // A square 4000 by 4000 photo would get 1024 on its short side, which is above 768. The
        // factor then becomes 768/4000 = 0.192 and the result is 768 by 768.
        if (kotlin.math.min(oldWidth, oldHeight) * scaleFactor > targetHeight) {
            scaleFactor = targetHeight / kotlin.math.min(
                oldWidth,
                oldHeight
            ).toDouble()
        }

        b = Bitmap.createScaledBitmap(
            b,
            (oldWidth * scaleFactor).toInt(),
            (oldHeight * scaleFactor).toInt(),
            false
        )
    }

    return compressBitmap(b, photoSize.fileFormat, photoSize.compressionQuality)
}

fun decodeAndResize(file: File, photoSize: PhotoSize): ByteArray? {
    val b = BitmapFactory.decodeFile(file.absolutePath) ?: return null
    return resizeBitmap(b, photoSize)
}
