/*
 * Renders one page of a PDF file into a new ARGB bitmap of width by height. The page, the renderer
 * and the file descriptor are closed on every path, including when rendering throws.
 */
package app.image

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

fun renderPage(file: File, pageNum: Int, width: Int, height: Int): Bitmap {
    val fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    fileDescriptor.use {
        val renderer = PdfRenderer(fileDescriptor)
        try {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val page = renderer.openPage(pageNum)
            try {
                // With no clip or transform, the page is scaled to fill the whole bitmap, so its
                // shape follows width and height, not the page.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            } finally {
                page.close()
            }
            return bitmap
        } finally {
            renderer.close()
        }
    }
}
