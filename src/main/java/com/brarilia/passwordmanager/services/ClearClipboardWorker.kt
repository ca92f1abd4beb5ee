/*
 * Clears the clipboard 30 seconds after a copy when the user's preference allows it. Scheduling
 * replaces any pending clear, so only the timer from the latest copy runs.
 */
package com.brarilia.passwordmanager.services

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.utils.AppUtils
import java.util.concurrent.TimeUnit

class ClearClipboardWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    companion object {
        fun scheduleClipboardClear(context: Context) {
            val worker =
                OneTimeWorkRequest.Builder(ClearClipboardWorker::class.java)
                    .addTag("ClearClipboardTag")
                    .setInitialDelay(30L, TimeUnit.SECONDS)
                    .build()
            // REPLACE restarts the timer on each call: copies at 0 s and 20 s give a single clear
            // at about 50 s.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "ClearClipboardTag",
                ExistingWorkPolicy.REPLACE,
                worker
            )
        }

        fun cancelClipboardClear(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork("ClearClipboardTag")
        }
    }

    override fun doWork(): Result {
        // The preference is read when the work runs, not when it is scheduled, so turning it off
        // during the 30-second wait prevents the clear.
        if (AppPreferences.isClearClipboardEnabled(applicationContext)) {
            AppUtils.clearClipboard(applicationContext)
        }

        return Result.success()
    }
}
