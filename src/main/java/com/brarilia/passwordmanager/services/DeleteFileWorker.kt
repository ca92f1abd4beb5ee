/*
 * Runs as a WorkManager task that deletes the file whose path is passed under "KEY_FILENAME". It
 * reports success whether the path is missing, deleted or not deleted.
 */
package com.brarilia.passwordmanager.services

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File

class DeleteFileWorker(appContext: Context, workerParams: WorkerParameters): Worker(appContext, workerParams) {
    override fun doWork(): Result {
        val key = inputData.getString("KEY_FILENAME")

        if (key != null) {
            val file = File(key)
            try {
                // File.delete signals failure by returning false, and any exception thrown here is
                // swallowed.
                file.delete()
            }catch (e: Exception){
            }

            return Result.success()
        }

        return Result.success()
    }
}
