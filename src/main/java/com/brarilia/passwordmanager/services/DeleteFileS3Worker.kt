/*
 * Removes a stored file and all its size variants from S3 in the background, retrying until every
 * deletion reports success. enqueueDeletion puts the file id into input data and enqueues unique
 * work named by that id, which runs only while connected. doWork expands the id into a list of
 * keys and deletes each one through the session's file repository. Because the unique name is the
 * file id, cancelDelete can stop one pending deletion. The shared tag lets cancelAllDeletes stop
 * all of them.
 */
package com.brarilia.passwordmanager.services

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.di.AppComponentHolder
import com.brarilia.passwordmanager.data.filemanager.constants.PhotoSize

class DeleteFileS3Worker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        val fileId = inputData.getString(KEY_FILE_ID) ?: return Result.success()

        // The list starts with the bare id, followed by the id with each PhotoSize suffix
        // appended, giving one key per size plus the original.
        val keys = mutableListOf(fileId).apply {
            addAll(PhotoSize.values().map { fileId + it.suffix })
        }

        val fileRepository = AppComponentHolder.getSessionComponent().fileRepository

        // Every key is processed, even after one of them has failed
        var shouldRetry = false
        // The loop ends with retry if deleteFromS3 returns false for any key, and success only when
        // it returns true for all of them.
        keys.forEach { if (!fileRepository.deleteFromS3(it)) shouldRetry = true }
        // On retry, WorkManager runs doWork again from the start, so keys that were already
        // deleted are passed to deleteFromS3 again.
        if (shouldRetry) return Result.retry() else return Result.success()
    }

    companion object {
        private const val WORKER_TAG = "DeleteFileS3Worker:WORKER_TAG"
        private const val KEY_FILE_ID = "KEY_FILE_ID"

        fun enqueueDeletion(context: Context, fileId: String) {
            val workData = Data.Builder().putAll(mapOf(KEY_FILE_ID to fileId)).build()

            val workConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            val request = OneTimeWorkRequest.Builder(DeleteFileS3Worker::class.java)
                .addTag(WORKER_TAG)
                .setInputData(workData)
                .setConstraints(workConstraints)
                .build()

            // With REPLACE, unfinished work for the same id is cancelled and replaced by this
            // request.
            WorkManager.getInstance(context).enqueueUniqueWork(
                fileId,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }

        fun cancelDelete(context: Context, fileId: String) {
            WorkManager.getInstance(context).cancelUniqueWork(fileId)
        }

        fun cancelAllDeletes(context: Context) {
            WorkManager.getInstance(context).cancelAllWorkByTag(WORKER_TAG)
        }
    }
}
