/*
 * Deletes a named local file one hour after it is requested, using WorkManager. scheduleDeletion
 * stores the file name in the request's input data and enqueues a delayed one-time request. doWork
 * later reads that name back, looks the file up through FileUtils and removes it. Each call
 * enqueues a separate request, and doWork returns success on every path, so WorkManager never
 * retries this work.
 */
package com.brarilia.passwordmanager.services

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import files.FileUtils
import java.util.concurrent.TimeUnit

class DeleteFileLocalWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    @SuppressLint("CheckResult")
    override fun doWork(): Result {
        // Read under the same key that scheduleDeletion writes, so both sides must keep using
        // KEY_FILENAME.
        val fileName = inputData.getString(KEY_FILENAME)

        if (fileName == null) {
            return Result.success()
        }

        val file = FileUtils.getLocalFile(fileName)

        // A null lookup leaves nothing to delete, and the work still ends in success.
        if (file != null) {
            try {
                file.delete()

            } catch (e:Exception) {
            }
        }

        return Result.success()
    }

    companion object {

        private const val WORKER_TAG = "DeleteFileLocalWorker:WORKER_TAG"

        private const val KEY_FILENAME = "KEY_FILENAME"


        fun scheduleDeletion(context: Context, fileName: String) {
            val data = Data.Builder()
                .putAll(mapOf(KEY_FILENAME to fileName))
                .build()

            val request = OneTimeWorkRequest.Builder(DeleteFileLocalWorker::class.java)
                .setInitialDelay(1, TimeUnit.HOURS)
                .setInputData(data)
                .addTag(WORKER_TAG)
                .build()
            WorkManager.getInstance(context).enqueue(request)
        }

    }

}
