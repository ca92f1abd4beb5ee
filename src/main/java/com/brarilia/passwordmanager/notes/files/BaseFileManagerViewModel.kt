/*
 * Uploads files into the vault as file records attached to a parent record. The files can be
 * picked URIs, a shared draft file or shared text. uploadFiles and uploadSharedText turn their
 * input into local File objects and pass them to uploadFileList. uploadFileList drops oversized
 * files through filterValidFiles. It then works on a background coroutine: it prepares each
 * upload, saves the record on the main thread and deletes the local copy. Errors are published as
 * one-shot events, and subclasses react through onUploadFinished and tag analytics with
 * analyticContext.
 */
package com.brarilia.passwordmanager.notes.files

import android.net.Uri
import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.dataRepos.FilesDataRepo
import com.brarilia.passwordmanager.data.filemanager.FileRepository
import com.brarilia.passwordmanager.data.models.fileModels.VaultFileEntities
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.tracking.logEvent
import app.di.AppComponentHolder
import app.di.SessionComponent
import media.cacheUris
import media.removeFilesLargerThan
import media.resolveDisplayNames
import media.userUploadFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ui.event.SingleLiveEvent
import app.breach.api.RecordInfo
import app.vault2.VaultItem

abstract class BaseFileManagerViewModel : ViewModel() {

    /**
     * Ids of saved file records, appended on the main thread after each successful upload; nothing
     * here clears it, so it grows across batches.
     */
    val uploadedFileIds = mutableListOf<String>()

    val appDataSource: SessionComponent = AppComponentHolder.getSessionComponent()
    val filesRepo: FilesDataRepo = appDataSource.filesDataRepo
    val fileEntities: MutableLiveData<HashMap<String, VaultItem>> = filesRepo.recordsLiveData
    /**
     * String resource ids of errors, posted with postValue so background threads can publish them.
     */
    val errorMessages = SingleLiveEvent<Int>()
    val messageTexts = SingleLiveEvent<String>()

    /**
     * Runs on the main thread once per batch after every file has been processed, even when none
     * succeeded.
     */
    abstract fun onUploadFinished(parentEntity: RecordInfo)

    abstract val analyticContext : String

    /**
     * Null or empty input posts an upload error. If every file is too large, filterValidFiles
     * posts its own error and this returns early, so onUploadFinished is not called for that
     * batch.
     */
    private fun uploadFileList(parentEntity: RecordInfo, files: List<File>?) {
        if (!files.isNullOrEmpty()) {
            val newFiles = filterValidFiles(files)
            if (newFiles.isEmpty()) return
            val parentId = parentEntity.recordId
            val parentType = parentEntity.recordType
            // The loop is launched in GlobalScope rather than a ViewModel-bound scope, so it runs
            // to the end independent of this ViewModel's lifecycle.
            GlobalScope.launch(Dispatchers.IO) {
                newFiles.forEach { newFile ->
                    val vaultFile = VaultFileEntities.setFileInfo(
                        VaultItem(),
                        parentId,
                        parentType,
                        newFile
                    )
                    // Files are handled one at a time in list order. A failure posts an error for
                    // that file and the loop moves on to the next.
                    val isSuccess = FileRepository.prepareFileUpload(PManagerApplication.instance, vaultFile.id, newFile)
                    if (isSuccess) {
                        // Saving the record and recording its id switch to the main thread, so
                        // uploadedFileIds is only modified there.
                        withContext(Dispatchers.Main) {
                            filesRepo.saveRecord(vaultFile, false)
                            uploadedFileIds.add(vaultFile.id)
                            logEvent(Tracking.fileCreated, mapOf("context" to analyticContext))
                        }
                    } else {
                        errorMessages.postValue(R.string.error_file_upload_failed)
                    }
                    // The local copy is deleted whether or not the upload preparation succeeded.
                    newFile.delete()
                }
                withContext(Dispatchers.Main) {
                    onUploadFinished(parentEntity)
                }
            }
        } else {
            errorMessages.postValue(R.string.error_file_upload_failed)
        }
    }

    /**
     * Without a draft path, cacheUris copies the resolved URIs into local files, and its callback
     * starts the upload. With a draft path, only that file is uploaded, and a path that does not
     * exist does nothing and posts no error.
     */
    fun uploadFiles(parentEntity: RecordInfo, list: List<Uri>?, sharedDraftFilePath: String? = null) {
        val items = resolveDisplayNames(list, PManagerApplication.instance)
        if (sharedDraftFilePath.isNullOrEmpty()) {
            cacheUris(items, PManagerApplication.instance) { files ->
                uploadFileList(parentEntity, files)
            }
        } else {
            val file = File(sharedDraftFilePath)
            if (file.exists()) {
                uploadFileList(parentEntity, listOf(file))
            }
        }
    }

    fun uploadSharedText(parentEntity: RecordInfo, sharedText: String) {
        // The text is always written to a file named text.txt; it is removed after processing like
        // any other uploaded file.
        val textFile = userUploadFile("text.txt")
        textFile.writeText(sharedText)
        uploadFileList(parentEntity, listOf(textFile))
    }

    // Reports and deletes the files too large to upload, and returns the others.
    fun filterValidFiles(files: List<File>?): List<File> {
        // Null or empty input returns an empty list without posting any error.
        var targets: MutableList<File> = mutableListOf()
        if (!files.isNullOrEmpty()) {
            targets = files.toMutableList()
            // For example, given [a, b, c] where only b is too large, targets ends as [a, c] and
            // invalidFiles is [b].
            val invalidFiles = removeFilesLargerThan(targets)
            if (invalidFiles.isNotEmpty()) {
                errorMessages.postValue(R.string.error_file_upload_failed_too_big)
                invalidFiles.forEach { it.delete() }
            }
        }
        return targets
    }
}
