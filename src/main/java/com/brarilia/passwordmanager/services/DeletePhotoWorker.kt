/*
 * Deletes an image through MediaStoreHelper one hour after scheduleDeletion asks for it. The file
 * name travels in the request's input data. The worker acts only when WRITE_EXTERNAL_STORAGE is
 * granted at the time it runs.
 */
package com.brarilia.passwordmanager.services

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.image.MediaStoreHelper
import java.util.concurrent.TimeUnit

class DeletePhotoWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        if (PackageManager.PERMISSION_GRANTED ==
            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ) {
            MediaStoreHelper.deleteImage(
                applicationContext,
                inputData.getString(KEY_FILENAME) ?: KEY_FILENAME
            )
        }

        // Success is returned whether or not the permission was granted, so a skipped deletion is
        // dropped rather than retried.
        return Result.success()
    }

    companion object {
        private const val KEY_FILENAME = "KEY_FILENAME"


        fun scheduleDeletion(context: Context, fileName: String) {

            val data = Data.Builder()
                .putAll(mapOf(KEY_FILENAME to fileName))
                .build()

            val request = OneTimeWorkRequest.Builder(DeletePhotoWorker::class.java)
                .setInitialDelay(1, TimeUnit.HOURS)
                .setInputData(data)
                .addTag("DELETE_FILE_WORKER_TAG")
                .build()
            // This is a plain enqueue, so repeated calls for the same name each schedule their own
            // delayed request.
            WorkManager.getInstance(context).enqueue(request)
        }

    }

}
