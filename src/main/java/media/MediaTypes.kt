/*
 * Classifies files by MIME type through two separate lookups: the AWS SDK's Mimetypes maps a file
 * name for the image and video checks, and Android's MimeTypeMap maps a bare extension for
 * getCategoryCode. The PDF and GIF checks look only at the text after the last dot.
 * getCategoryCode first tests broad type prefixes, then falls back to categorize's table of exact
 * application types, and ends at Other when neither matches.
 */
package media

import android.webkit.MimeTypeMap
import com.amazonaws.services.s3.util.Mimetypes
import media.MimeCategory.Archive
import media.MimeCategory.Audio
import media.MimeCategory.Document
import media.MimeCategory.Image
import media.MimeCategory.Other
import media.MimeCategory.Presentation
import media.MimeCategory.Spreadsheet

object MediaTypes {

    private val mimeTypeMap = MimeTypeMap.getSingleton()
    private val mimetypes: Mimetypes = Mimetypes.getInstance()
    /**
     * image/gif is excluded so GIFs are handled apart; isImageOrGifFile joins the two back
     * together.
     */
    fun isImageFile(fileName: String): Boolean =
            mimetypes.getMimetype(fileName).let { isImageMimeType(it) && it != "image/gif" }

    fun isVideoFile(fileName: String): Boolean =
            mimetypes.getMimetype(fileName).let { isVideoMimeType(it) }

    /**
     * Compares only the extension, ignoring case: "report.PDF" matches, and a name with no dot is
     * compared whole, so "pdf" alone matches too.
     */
    fun isPdfFile(fileName: String): Boolean =
            fileName.substringAfterLast(".").equals("pdf", true)

    fun isGifFile(fileName: String): Boolean =
            fileName.substringAfterLast(".").equals("gif", true)

    fun isImageOrGifFile(fileName: String): Boolean = isImageFile(fileName) || isGifFile(fileName)

    /**
     * These prefix checks are case-sensitive and treat null as false: "video/mp4" matches,
     * "Video/mp4" does not.
     */
    fun isVideoMimeType(mimeType: String?): Boolean =
            mimeType != null && mimeType.startsWith("video")

    fun isImageMimeType(mimeType: String?): Boolean =
            mimeType != null && mimeType.startsWith("image")

    fun isAudioMimeType(mimeType: String?): Boolean =
            mimeType != null && mimeType.startsWith("audio")

    fun isTextMimeType(mimeType: String?): Boolean =
            mimeType != null && mimeType.startsWith("text")

    fun getCategoryCode(extension: String): Int {
        // A null from the map, as for an unknown extension, fails every prefix check, makes
        // categorize return null and ends as Other.
        val mime = mimeTypeMap.getMimeTypeFromExtension(extension)
        val category = when {
            isVideoMimeType(mime) -> MimeCategory.Video()
            isAudioMimeType(mime) -> Audio()
            isImageMimeType(mime) -> Image()
            isTextMimeType(mime) -> Document() //text/plain
            else -> MediaTypes.categorize(mime)
        }

        return (category ?: Other()).code
    }

    /**
     * Exact, case-sensitive matching; any other value, null included, returns null, so callers
     * need their own fallback, as getCategoryCode uses Other.
     */
    fun categorize(mimeType: String?): MimeCategory? = when(mimeType) {
        "application/msword",
        "application/vnd.google-apps.document",
        "application/vnd.oasis.opendocument.text",
        "application/vnd.oasis.opendocument.text-master",
        "application/vnd.oasis.opendocument.text-template",
        "application/vnd.oasis.opendocument.text-web",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.template",
        "application/x-abiword",
        "application/x-kword",
        "application/vnd.stardivision.writer",
        "application/vnd.stardivision.writer-global",
        "application/vnd.sun.xml.writer",
        "application/vnd.sun.xml.writer.global",
        "application/vnd.sun.xml.writer.template" -> Document()
        "application/vnd.oasis.opendocument.spreadsheet",
        "application/vnd.oasis.opendocument.spreadsheet-template",
        "application/vnd.google-apps.spreadsheet",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.template",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.stardivision.calc",
        "application/vnd.sun.xml.calc",
        "application/vnd.sun.xml.calc.template",
        "application/x-kspread" -> Spreadsheet()

        "application/vnd.ms-powerpoint",
        "application/vnd.stardivision.impress",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
        "application/vnd.openxmlformats-officedocument.presentationml.template",
        "application/vnd.sun.xml.impress",
        "application/vnd.sun.xml.impress.template",
        "application/vnd.google-apps.presentation",
        "application/vnd.oasis.opendocument.presentation",
        "application/x-kpresenter" -> Presentation()
        "application/gzip",
        "application/mac-binhex40",
        "application/zip",
        "application/x-7z-compressed",
        "application/x-rar-compressed",
        "application/x-gtar",
        "application/rar",
        "application/x-tar",
        "application/x-stuffit",
        "application/x-deb",
        "application/x-debian-package",
        "application/x-lha",
        "application/x-lzh",
        "application/x-lzx",
        "application/x-webarchive",
        "application/x-webarchive-xml",
        "application/x-apple-diskimage",
        "application/x-iso9660-image"-> Archive()
        else -> null
    }
}
