/*
 * Schedules and runs a once-a-day background check for app updates. schedulePeriodicUpdateCheck
 * enqueues unique periodic work that needs a network connection. Each run fetches the update info
 * synchronously, stores the Android versions in AppPreferences, then passes them to
 * AppUpdateHelper to decide on a notification. Every run reports success, whatever happened.
 */
package com.brarilia.passwordmanager.services

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.backend.models.CheckUpdatesResponse
import com.brarilia.passwordmanager.utils.AppUpdateHelper
import app.di.AppComponentHolder
import retrofit2.Response
import java.util.concurrent.TimeUnit

class CheckUpdatesWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    companion object {
        /**
         * One day, which is 86,400,000 ms.
         */
        private val CHECK_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1)

        fun schedulePeriodicUpdateCheck(context: Context) {
            val interval = getCheckIntervalMillis()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = PeriodicWorkRequestBuilder<CheckUpdatesWorker>(interval, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .addTag("periodic_check_updates")
                .build()

            // KEEP leaves an already scheduled check untouched, so a changed interval only takes
            // effect after that work is cancelled.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "periodic_check_updates",
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        fun getCheckIntervalMillis() = CHECK_INTERVAL_MILLIS
    }

    override fun doWork(): Result {
        try {
            // execute() blocks the current thread, which is allowed here because Worker.doWork
            // runs off the main thread.
            val updatesResponse = AppComponentHolder.getAppComponent().checkUpdatesService.getUpdates().execute()
            handleUpdatesResponse(updatesResponse)
            AppUpdateHelper.notifyIfUpdateAvailable(applicationContext, updatesResponse?.body()?.android)
        } catch (e: Throwable) {
        }

        // Any exception, including a network failure, is dropped and success is returned, so
        // WorkManager does not retry; the next attempt comes with the next period.
        return Result.success()
    }

    /**
     * A response without a body, such as a non-2xx reply, leaves the stored versions unchanged,
     * and AppUpdateHelper then receives null.
     */
    fun handleUpdatesResponse(updatesResponse: Response<CheckUpdatesResponse>?) {
        updatesResponse?.body()?.let {
            AppPreferences.setVersions(applicationContext, it.android)
        }
    }

}
