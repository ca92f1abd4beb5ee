/*
 * Overrides BaseUploadWorker.uploadFile to send every locally recorded file for one id to S3
 * through the session FileRepository. On success it returns the id in the output data.
 */
package com.brarilia.passwordmanager.services

import android.content.Context
import android.util.Log
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.di.AppComponentHolder
import com.brarilia.passwordmanager.data.filemanager.FileRepository
import com.brarilia.passwordmanager.userAccount.user.UserDataManager

class UploadFileWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : BaseUploadWorker(appContext, workerParams) {

    override suspend fun uploadFile(fileId: String, userDataManager: UserDataManager): Result {
        val files = FileRepository.findFilesById(applicationContext, fileId)
        // If free space is unknown (null), the worker retries. Zero or negative space shows the
        // notification and fails the work permanently.
        val freeSpace = userDataManager.getFreeSpaceBytes() ?: return Result.retry()

        if (freeSpace <= 0) {
            showUploadNotification()
            return Result.failure()
        }

        val fileRepository = AppComponentHolder.getSessionComponent().fileRepository

        // A null list skips the loop and still succeeds. The first failed upload returns retry,
        // and files uploaded before it have already been removed from the list.
        files?.forEach { file ->
            if (fileRepository.uploadFileToS3(applicationContext, file)) {
                FileRepository.removeFileFromList(applicationContext, file.name)
            } else {
                return Result.retry()
            }
        }

        val outputData = workDataOf("UPLOAD_FILE_WORKER_RESULT_FILE_ID" to fileId)
        Log.d(BaseUploadWorker::class.java.simpleName, "FILE UPLOADED COMPLETELY, id = $fileId")
        return Result.success(outputData)
    }
}
