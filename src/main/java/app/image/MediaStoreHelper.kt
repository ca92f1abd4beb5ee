/*
 * Saves and deletes app images in shared storage by one of two routes, chosen by SDK version.
 * Before Android Q it writes plain files under Pictures in the dir_name folder and asks the media
 * scanner to rescan them. From Q on it inserts into and deletes from MediaStore's primary external
 * volume, under DCIM in the dir_name folder. deleteImage follows the same split: it takes a file
 * name on older versions and a numeric MediaStore id on newer ones.
 */
package app.image

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import java.io.File
import java.io.IOException

object MediaStoreHelper {
    fun deleteImage(context: Context, fileNameOrImageId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val storageDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.dir_name)
            )
            storageDir.mkdirs()
            val imageFile = File(storageDir, fileNameOrImageId)
            // A missing file is not an error; nothing is deleted and nothing is broadcast.
            if (!imageFile.exists()) {
                return
            }
            val fileUri = Uri.fromFile(imageFile)
            try {
                imageFile.delete()
                // The scan broadcast lets the media index drop the deleted file. Any exception
                // while deleting or broadcasting is ignored.
                context.sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        fileUri
                    )
                )
            } catch (e: Exception) {
            }
        } else {
            val imageCollection = MediaStore.Images.Media.getContentUri("external_primary")
            // The argument must parse as a Long here; a plain file name throws
            // NumberFormatException.
            val uri = ContentUris.withAppendedId(imageCollection, fileNameOrImageId.toLong())
            context.contentResolver.delete(uri, null, null)
        }
    }

    /**
     * Save Image to External Storage and return content uri
     *
     * @param context
     * @param imageData ByteArray of the image
     * @param name      image name
     * @return content uri
     */
    fun saveImage(context: Context, imageData: ByteArray, name: String): Uri? {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                val storageDir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    context.getString(R.string.dir_name)
                )
                storageDir.mkdirs()
                // The stored file gets a .jpg suffix, so a later deleteImage on these versions
                // needs the name with that suffix.
                val imageFile = File(storageDir, "$name.jpg")
                val fileUri = Uri.fromFile(imageFile)
                imageFile.writeBytes(imageData)
                context.sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        fileUri
                    )
                )
                // Returns a FileProvider uri whose authority is the package name. A provider with
                // that authority must be configured, or getUriForFile throws.
                FileProvider.getUriForFile(
                    context,
                    PManagerApplication.instance.packageName,
                    imageFile
                )
            } catch (e: IOException) {
                null
            }
        } else {
            val collection = MediaStore.Images.Media.getContentUri("external_primary")
            val fileDetails = ContentValues().apply {
                // The display name is passed without a suffix; the MIME type declares the data as
                // JPEG.
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    "${Environment.DIRECTORY_DCIM}/${context.getString(R.string.dir_name)}"
                )
            }
            val contentResolver = context.contentResolver
            val uri = contentResolver.insert(collection, fileDetails)
            // If insert fails, null is returned. If the stream cannot be opened, nothing is
            // written but the entry's uri is still returned.
            if (uri != null) {
                contentResolver.openOutputStream(uri).use {
                    it?.write(imageData)
                }
            }
            uri
        }
    }
}
