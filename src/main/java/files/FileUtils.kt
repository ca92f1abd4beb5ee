package files

import android.content.Context
import android.net.Uri
import com.brarilia.passwordmanager.PManagerApplication
import media.filesSubDir
import media.filterReadableUris
import media.userDownloadsDir
import media.userUploadsDir
import java.io.File

/**
 * Where vault files live on the device: encrypted copies in the vault files directory, plain
 * copies picked for upload in the cache directory, and decrypted copies opened for the user in
 * the downloads directory.
 */
object FileUtils {
    fun getFilesDirectory(context: Context): File = filesSubDir(context, "vault_files")

    fun getCacheDirectory(context: Context): File = userUploadsDir(context)

    fun getLocalFile(fileName: String): File = File(userDownloadsDir(PManagerApplication.instance), fileName)

    fun filterValidUris(uris: List<Uri>, context: Context): List<Uri> = filterReadableUris(uris, context)
}
