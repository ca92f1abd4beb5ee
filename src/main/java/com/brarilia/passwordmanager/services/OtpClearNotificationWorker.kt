/*
 * Removes the OTP notification two minutes after scheduling and logs the dismissal as a timeout,
 * with the request's callback flag and domain passed in as input data. Every schedule and cancel
 * uses one unique-work name, so at most one clear is pending.
 */
package com.brarilia.passwordmanager.services

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.brarilia.passwordmanager.backend.models.OtpRequest
import com.brarilia.passwordmanager.notifications.NotificationHelper
import com.brarilia.passwordmanager.tracking.TrackingEvents
import com.brarilia.passwordmanager.tracking.logEvent
import java.util.concurrent.TimeUnit

class OtpClearNotificationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    companion object {
        private const val WORKER_TAG = "ClearOtpNotificationWorker:WORKER_TAG"

        fun cancelClearNotification(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORKER_TAG)
        }

        fun scheduleClearNotification(context: Context, otpRequest: OtpRequest?) {
            // A null request schedules nothing and leaves any already queued clear in place.
            otpRequest ?: return

            // A request with callback set is labelled autofill, otherwise manual; the label is
            // only read back for the tracking event.
            val data = workDataOf(
                "otpType" to if (otpRequest.callback) "autofill" else "manual",
                "domain" to otpRequest.domain
            )

            val clearWorker = OneTimeWorkRequestBuilder<OtpClearNotificationWorker>()
                .setInitialDelay(2, TimeUnit.MINUTES)
                .addTag(WORKER_TAG)
                .setInputData(data)
                .build()

            // REPLACE cancels a pending clear, so showing a new OTP restarts the two-minute
            // countdown rather than queueing a second job.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORKER_TAG,
                ExistingWorkPolicy.REPLACE,
                clearWorker
            )
        }
    }

    override fun doWork(): Result {
        val context = applicationContext

        // Call it twice
        NotificationHelper.clearOtpNotification(context)
        // The sleep blocks this worker's background thread for two seconds before the repeat
        // clear.
        Thread.sleep(2000)
        NotificationHelper.clearOtpNotification(context)

        logEvent(
            TrackingEvents.otpNotificationDismissed, mapOf(
                "otpType" to inputData.getString("otpType"),
                "domain" to inputData.getString("domain"),
                "type" to "timeout",
            )
        )

        return Result.success()
    }
}
