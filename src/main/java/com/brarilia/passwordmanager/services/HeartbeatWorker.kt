/*
 * Records a heartbeat event and flushes the analytics tracker once a day as periodic background
 * work. schedule registers a unique periodic request under the name heartbeat_tag, so calling it
 * again does not add duplicates. The same string also serves as the request's tag.
 */
package com.brarilia.passwordmanager.services

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import analytics.AnalyticsTracker
import com.brarilia.passwordmanager.tracking.Tracking
import java.util.concurrent.TimeUnit

class HeartbeatWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        Tracking.trackHeartbeat()
        AnalyticsTracker.getInstance().flush()

        return Result.success()
    }

    companion object {
        /**
         * With a one-day period and a two-hour flex, each run falls in the last two hours of its
         * 24-hour period. It runs only while the device has a network connection.
         */
        private val repeatIntervalMillis = TimeUnit.DAYS.toMillis(1)
        private val flexIntervalMillis = TimeUnit.HOURS.toMillis(2)

        fun schedule(context: Context) {
            val workConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            val request: PeriodicWorkRequest =
                PeriodicWorkRequest.Builder(
                    HeartbeatWorker::class.java, repeatIntervalMillis, TimeUnit.MILLISECONDS,
                    flexIntervalMillis, TimeUnit.MILLISECONDS
                )
                    .setConstraints(workConstraints)
                    .addTag("heartbeat_tag")
                    .build()

            // KEEP leaves an already scheduled heartbeat and its timing untouched when schedule is
            // called again.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "heartbeat_tag",
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }
}
