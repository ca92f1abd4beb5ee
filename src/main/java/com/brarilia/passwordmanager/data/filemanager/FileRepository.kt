/*
 * Encrypts attachment files into the app's files directory, tracks which of them still wait for
 * upload, and moves them to and from S3. prepareFileUpload encrypts a file, and for photos each
 * PhotoSize variant, under names built from fileId plus a size suffix. It then records those names
 * in a pending JSON list in AppPreferences and queues a unique UploadFileWorker per fileId.
 * getFile reads the local encrypted copy, or downloads it from S3 when its name is not pending,
 * and decrypts it before handing a FileResult to the callback on the main thread. A single
 * companion Mutex serialises encryption writes with getFile reads, and every S3 key is prefixed by
 * a hash of the account id taken from the current token.
 */
package com.brarilia.passwordmanager.data.filemanager

import android.content.Context
import android.graphics.Bitmap
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.amazonaws.services.s3.AmazonS3
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.BuildConfig
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.authentication.extractAguid
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.data.dataRepos.FilesDataRepo
import com.brarilia.passwordmanager.data.filemanager.constants.PhotoSize
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.services.BaseUploadWorker
import com.brarilia.passwordmanager.services.DeleteFileS3Worker
import com.brarilia.passwordmanager.services.UploadFileWorker
import com.brarilia.passwordmanager.utils.AppUtils
import com.brarilia.passwordmanager.utils.indexOfJsonValue
import com.brarilia.passwordmanager.utils.parseJsonArray
import app.crypto.keystore.CryptoHelper
import files.FileUtils
import media.MediaTypes
import app.image.compressBitmap
import app.image.decodeAndResize
import app.image.loadBitmapFromFile
import app.image.renderPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Each instance builds its own credentials provider and S3 client when constructed. The mutex, the
 * pending list and all file preparation live in the companion and are shared by all instances.
 */
class FileRepository {

    private var fileHelper: S3CredentialsProvider? = S3CredentialsProvider()
    /**
     * The client is created eagerly from the application instance, and fileHelper!! holds because
     * the field was assigned just above. Both fields become null after close().
     */
    private var s3Client: AmazonS3? =
        S3TransferHelper.createS3Client(PManagerApplication.instance, fileHelper!!)

    /**
     * Returns false when there is no client. Otherwise it returns S3TransferHelper.deleteFile's
     * answer for the account-prefixed key, for example "<prefix>/abc" for fileName "abc".
     */
    fun deleteFromS3(fileName: String): Boolean {
        val client = s3Client ?: return false
        val key = buildS3Key(fileName)
        return S3TransferHelper.deleteFile(client, key)
    }

    /**
     * After this, s3Client is null. deleteFromS3 and uploadFileToS3 then return false, and getFile
     * no longer downloads.
     */
    fun close() {
        fileHelper?.clearCredentials()
        fileHelper = null
        s3Client = null
    }

    /**
     * The name looked up is fileId plus the optional size suffix, so a null photoSize looks up
     * plain "abc" for fileId "abc". The key pair is read on the calling thread before the
     * coroutine starts. Each path below invokes resultBlock once on Dispatchers.Main, so callers
     * may touch UI in it.
     */
    fun getFile(
        appContext: Context,
        fileId: String,
        photoSize: PhotoSize?,
        resultBlock: (FileResult<ByteArray>) -> Unit
    ) {
        val sizeSuffix = photoSize?.suffix ?: ""
        val fileName = "$fileId$sizeSuffix"
        val keyPair = VaultHelper.getKeyPair()
        GlobalScope.launch(Dispatchers.IO) {
            // This is the same lock that encryptFile holds while writing, so a file is not read
            // while its encrypted bytes are being written.
            mutex.withLock {
                val localFile = File(FileUtils.getFilesDirectory(appContext), fileName)

                // A local copy always wins over the remote one. It is decrypted with fileId, not
                // with the suffixed name.
                if (localFile.exists()) {
                    val result = FileCryptorVault.decryptImage(
                        localFile,
                        fileId,
                        keyPair.first,
                        keyPair.second
                    )

                    withContext(Dispatchers.Main) {
                        resultBlock.invoke(result)
                    }
                } else {
                    // A name that is absent from the pending list has already been uploaded, so it
                    // can be fetched from S3. A name still pending but missing locally falls to
                    // the final else.
                    if (isMissingFromList(appContext, fileName)) {
                        // Offline requests fail at once with code 504 and the localized
                        // no-connection text, without touching S3.
                        if (!AppUtils.isNetworkAvailable()) {
                            withContext(Dispatchers.Main) {
                                val result: FileResult<ByteArray> = FileResult.Failure(
                                    504,
                                    appContext.getString(R.string.no_internet_connection)
                                )
                                resultBlock.invoke(result)
                            }
                        } else {
                            val s3 = s3Client
                            // Once close() has run, the failure is reported here and the s3?.let
                            // below is skipped, so the callback still fires only once.
                            if (s3 == null) {
                                withContext(Dispatchers.Main) {
                                    resultBlock.invoke(
                                        FileResult.Failure(error = "File is not available")
                                    )
                                }
                            }
                            s3?.let { client ->
                                val downloadResult = withContext(Dispatchers.IO) {
                                    S3TransferHelper.downloadFile(
                                        context = appContext,
                                        s3Client = client,
                                        file = localFile,
                                        fileKey = buildS3Key(fileName)
                                    )
                                }

                                // Only a download that produced data is decrypted. Otherwise the
                                // helper's error message, or an empty one, is passed on.
                                if (downloadResult.hasData()) {
                                    val result = FileCryptorVault.decryptImage(
                                        localFile,
                                        fileId,
                                        keyPair.first,
                                        keyPair.second
                                    )
                                    withContext(Dispatchers.Main) {
                                        resultBlock.invoke(result)
                                    }
                                } else {
                                    withContext(Dispatchers.Main) {
                                        resultBlock.invoke(
                                            FileResult.Failure(
                                                error = downloadResult.errorMessageOrEmpty()
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        // The name is still waiting for upload but its local file is gone, so
                        // there is nothing to read anywhere.
                        withContext(Dispatchers.Main) {
                            resultBlock.invoke(
                                FileResult.Failure(error = "File is not available")
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The key comes from file.name, so the local suffixed name becomes the remote name. The
     * function returns true only when the transfer result has data, and false when closed.
     */
    suspend fun uploadFileToS3(context: Context, file: File): Boolean {
        val client = s3Client ?: return false
        val result = S3TransferHelper.uploadFile(context, client, file, buildS3Key(file.name))
        return result.hasData()
    }

    companion object {
        val TAG: String = FileRepository::class.java.simpleName
        /**
         * Kept in the companion, so one lock covers every FileRepository instance and all static
         * encryption.
         */
        private val mutex = Mutex()

        /**
         * Workers are cancelled first, so no queued upload or delete runs against files removed
         * right after. Both directories are deleted recursively, themselves included.
         */
        fun clearLocalFiles(appContext: Context) {
            BaseUploadWorker.cancelAllUploads(appContext)
            DeleteFileS3Worker.cancelAllDeletes(appContext)
            val destDir = FileUtils.getFilesDirectory(appContext)
            destDir.deleteRecursively()
            val cacheDir = FileUtils.getCacheDirectory(appContext)
            cacheDir.deleteRecursively()
        }

        /**
         * A file is kept if any pending name contains its name, or if its name contains any guid
         * from the repo, ignoring case. For example, with guid "abc", the file "abc_t" survives.
         * When the directory is missing or getGuids returns null, nothing is deleted.
         */
        fun deleteNotUsedFiles(appContext: Context, repo: FilesDataRepo) {
            GlobalScope.launch(Dispatchers.IO) {
                val filesDir = FileUtils.getFilesDirectory(appContext)
                if (!filesDir.exists()) return@launch
                val guids = repo.getGuids() ?: return@launch
                val notUsed = filesDir.listFiles().orEmpty().filter { file ->
                    !containsFileId(appContext, file.name) && guids.none { guid ->
                        file.name.contains(guid, ignoreCase = true)
                    }
                }
                notUsed.forEach { it.delete() }
            }
        }

        /**
         * The match is a case-insensitive substring, so id "ab" also returns files of id "abc1".
         * The result is null when listFiles cannot list the directory.
         */
        fun findFilesById(context: Context, fileId: String): List<File>? {
            val parentDirectory = FileUtils.getFilesDirectory(context)
            val children = parentDirectory.listFiles { directory, filename ->
                matchesFileId(fileId, directory, filename)
            }
            return children?.toList()
        }

        private fun matchesFileId(fileId: String, file: File?, name: String): Boolean =
            name.contains(fileId, ignoreCase = true)

        /**
         * Local variants are deleted first. Then any queued upload and S3 delete work for each id
         * is cancelled.
         */
        fun removeFiles(appContext: Context, fileIds: List<String>) {
            deleteLocalFiles(appContext, fileIds)
            fileIds.forEach { id ->
                BaseUploadWorker.cancelUpload(id, appContext)
                DeleteFileS3Worker.cancelDelete(appContext, id)
            }
        }

        // region S3 functions
        private fun getKeyPrefix(): String {
            // The prefix changes with the account in PMRequestHandler.oeToken, so keys built
            // before and after an account change differ. The !! throws if the hash yields null.
            val aguid = extractAguid(PMRequestHandler.oeToken)
            return CryptoHelper.encode(CryptoHelper.hash(aguid.toByteArray())!!)
        }

        fun buildS3Key(fileName: String): String =
            getKeyPrefix() + "/" + fileName
        // endregion

        // region Encryption / Decryption functions
        private suspend fun encryptFile(
            context: Context,
            fileBytes: ByteArray,
            fileId: String,
            photoSize: PhotoSize?
        ): File? {
            // Everything from encryption to the beta check runs under the shared mutex. The result
            // is null only when encryptBytes returns null, and nothing is written in that case.
            mutex.withLock {
                val keyPair = VaultHelper.getKeyPair()
                val encryptedFileByteArray = FileCryptorVault.encryptBytes(
                    fileBytes.copyOf(),
                    fileId,
                    keyPair.first,
                    keyPair.second
                )
                if (encryptedFileByteArray == null) {
                    return null
                }

                val file = File(
                    FileUtils.getFilesDirectory(context),
                    "$fileId${photoSize?.suffix.orEmpty()}"
                )
                // An existing file of the same id and suffix is overwritten.
                file.writeBytes(encryptedFileByteArray)

                val isBetaBuild = BuildConfig.FLAVOR.equals("beta", ignoreCase = true)

                // In the beta flavor, the written file is decrypted again and compared byte for
                // byte with the input. A failed decryption or a mismatch throws with the file
                // name, and the written file is left in place.
                if (isBetaBuild) {
                    val decryptedResult = FileCryptorVault.decryptImage(
                        file,
                        fileId,
                        keyPair.first,
                        keyPair.second
                    )
                    if (decryptedResult.hasData()) {
                        val decryptedData = (decryptedResult as FileResult.Success<ByteArray>).data
                        if (!fileBytes.contentEquals(decryptedData)) {
                            throw IllegalStateException(file.name)
                        }
                    } else {
                        throw IllegalStateException(file.name)
                    }
                }

                return file
            }
        }

        /**
         * Returns null when decoding or resizing the source for this size gives no bytes.
         * Otherwise it encrypts under this size's suffix.
         */
        private suspend fun encryptResizedFile(
            context: Context,
            file: File,
            fileId: String,
            photoSize: PhotoSize
        ): File? {
            val resizedImageBytes = decodeAndResize(file, photoSize)
            return resizedImageBytes?.let { encryptFile(context, it, fileId, photoSize) }
        }

        private fun deleteLocalFiles(context: Context, files: List<String>) {
            files.forEach { fileId ->
                findFilesById(context, fileId)?.forEach {
                    if (it.exists())
                        it.delete()
                }
            }
        }

        /**
         * The result is all or nothing: one encrypted file per PhotoSize value, or null after
         * deleting any variants already written.
         */
        private suspend fun preparePhoto(
            appContext: Context,
            file: File,
            fileId: String
        ): List<File>? {
            val preparedFiles = mutableListOf<File>()
            for (it in PhotoSize.values()) {
                encryptResizedFile(appContext, file, fileId, it)?.let { f ->
                    preparedFiles.add(f)
                }
            }
            return if (preparedFiles.size != PhotoSize.values().size) {
                preparedFiles.forEach { file -> file.delete() }
                null
            } else {
                preparedFiles
            }
        }

        /**
         * Images and GIFs store the full content under the FULLPRE suffix, and other files under
         * the bare fileId. The thumbnail is optional, so a missing thumbnail still returns a
         * one-file list, while a failed main encryption returns null.
         */
        private suspend fun prepareFile(
            appContext: Context,
            file: File,
            fileId: String
        ): MutableList<File>? {
            val files = mutableListOf<File>()
            val photoSize = PhotoSize.FULLPRE.takeIf { MediaTypes.isImageOrGifFile(file.name) }
            val fullContent = file.readBytes()
            val result = encryptFile(
                appContext,
                fullContent,
                fileId,
                photoSize
            ) ?: return null

            files.add(result)
            getThumbnail(appContext, file, fileId)?.let { files.add(it) }

            return files
        }

        /**
         * Runs three steps, each of which may yield null: load a THUMB-sized bitmap, compress it
         * with THUMB's format and quality, then encrypt it under the THUMB suffix.
         */
        private suspend fun getThumbnail(
            appContext: Context,
            file: File,
            fileId: String
        ): File? {
            val rawBitmap = loadThumbnailBitmap(appContext, file)
            val thumbBytes =
                rawBitmap?.let {
                    compressBitmap(
                        it,
                        PhotoSize.THUMB.fileFormat,
                        PhotoSize.THUMB.compressionQuality
                    )
                }
            return thumbBytes?.let { encryptFile(appContext, it, fileId, PhotoSize.THUMB) }
        }

        private suspend fun loadThumbnailBitmap(
            appContext: Context,
            source: File
        ): Bitmap? {
            // PDFs are rendered from page 0. Names accepted by either image check are loaded
            // scaled to THUMB's width and height, and every other type gets no thumbnail.
            return when {
                MediaTypes.isPdfFile(source.name) -> {
                    val size = PhotoSize.THUMB
                    renderPage(source, 0, size.width, size.height)
                }
                MediaTypes.isImageFile(source.name) -> {
                    val size = PhotoSize.THUMB
                    loadBitmapFromFile(appContext, source, size.width, size.height)
                }
                MediaTypes.isImageOrGifFile(source.name) -> {
                    val size = PhotoSize.THUMB
                    loadBitmapFromFile(appContext, source, size.width, size.height)
                }
                else -> null
            }
        }
        // endregion

        // region In-pending list handling
        @Synchronized
        private fun addToFileList(context: Context, list: List<String>) {
            val fileList = getFileList(context)
            list.forEach { fileList.put(it) }
            AppPreferences.setFilesNeedToBeUploaded(context, fileList.toString())
        }

        /**
         * The stored text is parsed afresh on every call, so a change only persists when the
         * caller writes the array back.
         */
        private fun getFileList(appContext: Context): JSONArray =
            AppPreferences.getFilesNeedToBeUploaded(appContext).orEmpty().parseJsonArray()

        @Synchronized
        fun removeFileFromList(appContext: Context, fileName: String) {
            val fileList = getFileList(appContext)
            // Only the first exact match is removed. An absent name leaves the list as it was, but
            // it is still written back.
            fileList.indexOfJsonValue(fileName)?.let { fileList.remove(it) }
            val value = fileList.toString()
            AppPreferences.setFilesNeedToBeUploaded(appContext, value)
        }

        @Synchronized
        fun containsFileId(context: Context, fileId: String): Boolean {
            val fileList = getFileList(context)
            for (i in 0 until fileList.length()) {
                val fileName = fileList[i] as String
                if (fileName.contains(fileId, ignoreCase = true)) return true
            }
            return false
        }

        private fun isMissingFromList(context: Context, fileName: String): Boolean {
            val fileList = getFileList(context)
            // Needs an exact match of the full suffixed name.
            return fileList.indexOfJsonValue(fileName) == null
        }
        // endregion

        suspend fun prepareFileUpload(context: Context, fileId: String, file: File): Boolean {
            var result = false

            if (MediaTypes.isImageFile(file.name)) {
                result = preparePhotoUpload(context, fileId, file)
            } else {
                val files = prepareFile(context, file, fileId)

                if (files?.isNotEmpty() == true) {
                    val filesName = files.map { it.name }
                    // Names are recorded as pending before work is queued, so getFile treats them
                    // as local-only until they are removed from the list.
                    addToFileList(context, filesName)

                    val data = Data.Builder()
                        .put(BaseUploadWorker.KEY_FILE_ID, fileId)
                        .build()

                    val constraints = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()

                    val uploadWorkRequest = OneTimeWorkRequestBuilder<UploadFileWorker>()
                        .addTag(BaseUploadWorker.UPLOAD_FILE_WORKER_TAG)
                        .setInputData(data)
                        .setConstraints(constraints)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 3, TimeUnit.MINUTES)
                        .build()
                    val workManager = WorkManager.getInstance(context)
                    workManager.enqueueUniqueWork(
                        fileId,
                        ExistingWorkPolicy.REPLACE,
                        uploadWorkRequest
                    )
                    result = true
                }
            }

            return result
        }

        private suspend fun preparePhotoUpload(
            context: Context,
            fileId: String,
            file: File
        ): Boolean {
            var result = false

            val files = preparePhoto(context, file, fileId)

            // Besides being non-null and non-empty, the photo set must hold at least three files
            // before it is queued. Otherwise the method returns false without recording anything.
            if (files?.isNotEmpty() == true && files.size >= 3) {
                val filesName = files.map { it.name }
                addToFileList(context, filesName)

                val data = Data.Builder()
                    .put(BaseUploadWorker.KEY_FILE_ID, fileId)
                    .build()

                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                val uploadWorkRequest = OneTimeWorkRequestBuilder<UploadFileWorker>()
                    .addTag(BaseUploadWorker.UPLOAD_FILE_WORKER_TAG)
                    .setInputData(data)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 3, TimeUnit.MINUTES)
                    .build()
                val workManager = WorkManager.getInstance(context)
                workManager.enqueueUniqueWork(
                    fileId,
                    ExistingWorkPolicy.REPLACE,
                    uploadWorkRequest
                )
                result = true
            }

            return result
        }
    }
}
