/*
 * Runs a daily refresh of subscriptions and remote config while the device is charging on an
 * unmetered network. scheduleChargeWork enqueues the work only once setup is complete, using the
 * class's simple name as both its tag and its unique name, and cancelChargeWork removes it by that
 * name. Each run checks setup again before fetching anything.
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
import app.di.AppComponentHolder
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.RemoteConfigManager
import java.util.concurrent.TimeUnit

class DataFetchingOnChargeWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    companion object {
        val TAG = DataFetchingOnChargeWorker::class.java.simpleName

        /**
         * 24 hours, which is 86,400 s.
         */
        val INTERVAL_SECONDS = TimeUnit.HOURS.toSeconds(24) // once a day

        fun scheduleChargeWork(context: Context) {
            if (!AppPreferences.isSetupComplete(context)) {
                return
            }

            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED)
                    .setRequiresCharging(true).build()
            // The first run waits at least five minutes, then the work repeats every 86,400 s,
            // running only while both constraints hold.
            val work =
                PeriodicWorkRequestBuilder<DataFetchingOnChargeWorker>(
                    getIntervalSeconds(),
                    TimeUnit.SECONDS
                )
                    .setInitialDelay(5, TimeUnit.MINUTES)
                    .setConstraints(constraints).addTag(getWorkTag()).build()

            // KEEP leaves existing work in place, so calling this again resets neither the initial
            // delay nor the interval.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                getWorkTag(), ExistingPeriodicWorkPolicy.KEEP, work
            )
        }

        fun cancelChargeWork(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(getWorkTag())
        }

        fun getIntervalSeconds() = INTERVAL_SECONDS

        /**
         * the tag is the same for the work and its unique name
         */
        fun getWorkTag() = TAG
    }

    override fun doWork(): Result {
        // Setup is checked again on every run; when it is not complete, the run reports success
        // without fetching anything.
        if (!AppPreferences.isSetupComplete(applicationContext)) {
            return Result.success()
        }

        // Subscriptions are refreshed before the remote config fetch, and both calls run on this
        // worker's background thread.
        AppComponentHolder.getSessionComponent().licensingRepo.refreshSubscriptionsIfNeeded()
        RemoteConfigManager.getInstance().fetchConfig()

        return Result.success()
    }

}
