/*
 * Turns an extension into a MIME type with Android's MimeTypeMap, then picks an icon. The broad
 * image, video, audio and text checks come first, and MediaTypes.categorize decides the office and
 * archive kinds.
 */
package fileutils

import android.webkit.MimeTypeMap
import com.brarilia.passwordmanager.R
import media.MediaTypes
import media.MimeCategory

/**
 * The attachment list's type icon for a file extension, chosen by the extension's MIME type.
 */
object FileTypeIcons {
    operator fun get(extension: String): Int {
        // An extension that MimeTypeMap does not know gets the unknown icon; for example, "pdf"
        // resolves to application/pdf and goes on to the checks below.
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: return R.drawable.ic_file_type_unknown
        return when {
            MediaTypes.isImageMimeType(mime) -> R.drawable.ic_file_type_image
            MediaTypes.isVideoMimeType(mime) -> R.drawable.ic_file_type_video
            MediaTypes.isAudioMimeType(mime) -> R.drawable.ic_file_type_audio
            // These checks run before categorize, so a MIME type they accept never reaches the
            // category branch; Document shares the text icon.
            MediaTypes.isTextMimeType(mime) -> R.drawable.ic_file_type_txt
            else -> when (MediaTypes.categorize(mime)) {
                is MimeCategory.Spreadsheet -> R.drawable.ic_file_type_table
                is MimeCategory.Presentation -> R.drawable.ic_file_type_presentation
                is MimeCategory.Archive -> R.drawable.ic_file_type_archive
                is MimeCategory.Document -> R.drawable.ic_file_type_txt
                else -> R.drawable.ic_file_type_unknown
            }
        }
    }
}
