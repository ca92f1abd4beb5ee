/*
 * Copies content URIs chosen by the user into the app's private uploads directory, with the size
 * and directory helpers used around that copy. resolveDisplayNames builds the name and URI pairs
 * that cacheUris reads, filterReadableUris drops URIs that cannot be opened or exceed a size
 * limit, and cacheUris streams each URI into a file named after its display name. Upload paths
 * come from userUploadFile, which rejects names whose canonical path falls outside the uploads
 * directory. Sizes use decimal units of 1000.
 */
@file:JvmName("FileUtils")

package media

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Log
import com.brarilia.passwordmanager.PManagerApplication
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Date

fun resolveDisplayNames(uris: List<Uri>?, context: Context): List<Pair<String, Uri>> {
    val nameAndUris = mutableListOf<Pair<String, Uri>>()
    // A null query result, a missing DISPLAY_NAME column or an empty cursor skips that URI, so the
    // result can be shorter than the input; a null list gives an empty one.
    uris?.forEach { fileUri ->
        context.contentResolver?.let { resolver ->
            resolver.query(fileUri, null, null, null, null)?.use { cursor ->
                val displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (displayNameIndex >= 0 && cursor.moveToFirst()) {
                    val displayName = cursor.getString(displayNameIndex)
                    nameAndUris.add(displayName to fileUri)
                }
            }
        }
    }
    return nameAndUris
}

fun cacheUris(
        listNameAndUri: List<Pair<String, Uri>>,
        context: Context,
        callback: (List<File>?) -> Unit
) {
    val cachedFiles = mutableListOf<File>()
    listNameAndUri.forEach { pair ->
        val parcelFileDescriptor = try {
            openDescriptor(pair.second, context)
        } catch (e: Exception) {
            callback(null)
            return
        } ?: return@forEach

        // statSize is -1 when unknown, and readStream then uses a 4 KB buffer; the size sets only
        // the buffer, not how much is read.
        readStream(
            FileInputStream(parcelFileDescriptor.fileDescriptor), parcelFileDescriptor.statSize.toInt()
        ).let { bytes ->
            val cachedFile = try {
                // A name resolving outside the uploads directory makes userUploadFile throw, so
                // only that URI is skipped.
                userUploadFile(pair.first)
            } catch (e: IOException) {
                null
            }
            if (cachedFile != null && writeBytesToFile(cachedFile, bytes)) {
                cachedFiles.add(cachedFile)
            }
        }

        parcelFileDescriptor.close()
    }

    when {
        // The callback runs exactly once per call, here or in the early return above.
        cachedFiles.isEmpty() -> callback(null)
        else -> callback(cachedFiles)
    }
}

/**
 * isWithinSizeLimit closes each descriptor it checks; an open that throws counts as unreadable.
 */
fun filterReadableUris(list: List<Uri>, context: Context) =
        list.filter { uri ->
            val pfd = try {
                openDescriptor(uri, context)
            } catch (e: Exception) {
                null
            }
            pfd != null && isWithinSizeLimit(pfd)
        }

// Closes the descriptor; an unknown size (-1) never counts as within the limit
fun isWithinSizeLimit(fileDescriptor: ParcelFileDescriptor, maxMegaBytes: Int = 25): Boolean {
    // Strict decimal test: 24,999,999 bytes is 24.999999 MB and passes, while 25,000,000 bytes is
    // exactly 25 and fails.
    val withinLimit = if (fileDescriptor.statSize != -1L && (fileDescriptor.statSize.toDouble() / 1000 / 1000 < maxMegaBytes)) true else false
    fileDescriptor.close()
    return withinLimit
}

@Throws(IOException::class)
fun openDescriptor(uri: Uri, context: Context) =
        context.contentResolver.openFileDescriptor(uri, "r", null)

/**
 * A missing file counts as 0.0; 2,500,000 bytes gives 2500.0 KB and 2.5 MB.
 */
fun File.sizeMb() = sizeKb() / 1000

fun File.sizeKb() = sizeBytes() / 1000

fun File.sizeBytes() =
        when {
            !exists() -> 0.0
            else -> length().toDouble()
        }

/**
 * Long division truncates: 2,999,999 bytes gives 2.
 */
fun Long.bytesToMb() = this / 1000 / 1000

/**
 * Mutates the caller's list and returns what was removed; a file of exactly maxMegaBytes stays, as
 * the test is strict.
 */
fun removeFilesLargerThan(files: MutableList<File>, maxMegaBytes: Int = 25): List<File> {
    val larger = files.filter { it.sizeMb() > maxMegaBytes }
    files.removeAll(larger)
    return larger
}

@Throws(IOException::class)
fun newImageFile() = userUploadFile("IMG_"+ Date().time + ".jpg")

@Throws(IOException::class)
fun userUploadFile(fileName: String): File {
    val baseDir = userUploadsDir(PManagerApplication.instance)
    val file = File(baseDir, fileName)
    if (!isInsideDir(baseDir, file)) {
        throw IOException("Invalid file name: $fileName")
    }
    return file
}

@Throws(IOException::class)
private fun isInsideDir(baseDir: File, file: File): Boolean {
    val basePath = baseDir.canonicalFile.path
    val targetPath = file.canonicalFile.path
    return targetPath.startsWith(basePath + File.separator)
}

fun filesSubDir(appContext: Context, dir: String) =
        File(appContext.filesDir, dir).apply {
            when {
                !exists() -> mkdir()
            }
        }

fun userDownloadsDir(appContext: Context) =
        File(appContext.noBackupFilesDir, "user_downloads").apply {
            when {
                !exists() -> mkdir()
            }
        }

fun userUploadsDir(appContext: Context) =
    File(appContext.filesDir, "user_uploads").apply {
        when {
            !exists() -> mkdir()
        }
    }

fun readStream(stream: InputStream, size: Int): ByteArray {
    val byteArray: ByteArray
    val baos = ByteArrayOutputStream()
    try {
        // A non-positive size falls back to 4096 bytes; reading continues until the stream returns
        // -1.
        byteArray = ByteArray(if (size > 0) size else 1024 * 4)
        var count = stream.read(byteArray)
        do {
            if (count < 0) {
                break
            }
            baos.write(byteArray, 0, count)
            count = stream.read(byteArray)
        } while (true)
    } catch (ex: IOException) {
        // On a read error the bytes gathered so far are returned, possibly none; the stream is
        // closed in every case.
        Log.e("FileUtils", "Error while writing byteArray ${ex.message}")
    } finally {
        try {
            stream.close()
        } catch (ex: IOException) {
            Log.e("FileUtils", "Error while closing stream ${ex.message}")
        }
    }

    return baos.toByteArray()
}

fun writeBytesToFile(cachedFile: File, data: ByteArray): Boolean {
    var stream: OutputStream? = null
    // The inner finally closes the stream even when writing fails; any exception, from opening,
    // writing or closing, yields false, and an existing file is overwritten.
    return try {
        try {
            stream = BufferedOutputStream(FileOutputStream(cachedFile))
            stream.write(data)
            stream.flush()
        } finally {
            stream?.close()
        }
        true
    } catch (e: Exception) {
        false
    }
}
