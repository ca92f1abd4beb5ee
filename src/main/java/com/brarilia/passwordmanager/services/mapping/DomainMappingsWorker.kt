/*
 * Keeps the domain mappings fetched from the server up to date through one immediate run and a
 * unique periodic job. doWork records in AppPreferences whether the last fetch succeeded.
 * scheduleWork reads that flag to decide whether to enqueue an extra one-off run before
 * registering the periodic request.
 */
package com.brarilia.passwordmanager.services.mapping

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.data.dataRepos.DomainMappingRepo
import app.di.AppComponentHolder
import java.util.concurrent.TimeUnit

class DomainMappingsWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    private val domainMappingRepo: DomainMappingRepo =
        AppComponentHolder.getAppComponent().domainMappingRepo

    override fun doWork(): Result {
        // A false fetch result clears the flag and returns failure, so the next scheduleWork call
        // enqueues another immediate run.
        return if (domainMappingRepo.fetchAllMappingsFromServer()) {
            AppPreferences.setMappingDomainWorkerScheduled(applicationContext, true)
            Result.success()
        } else {
            AppPreferences.setMappingDomainWorkerScheduled(applicationContext, false)
            Result.failure()
        }
    }

    companion object {
        val TAG: String = DomainMappingsWorker::class.java.simpleName

        /**
         * Runs the mapping fetch once if it has not succeeded yet and schedules it periodically.
         *
         * @param context The context used to reach the WorkManager
         */
        fun scheduleWork(context: Context) {

            // Nothing is fetched or scheduled until setup is complete.
            if (!AppPreferences.isSetupComplete(context)) {
                return
            }

            if (!AppPreferences.isMappingDomainWorkerScheduled(context)) {
                // run the request manually the first time
                var mappingRequest = OneTimeWorkRequestBuilder<DomainMappingsWorker>()
                WorkManager.getInstance(context).enqueue(mappingRequest.build())
            }

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_ROAMING)
                .setRequiresCharging(true)
                .build()

            // The period of 172800 s is 48 hours and the flex of 28800 s is 8 hours, so each run
            // falls within the last 8 hours of every 48-hour window. Runs happen only on a
            // non-roaming network while the device is charging.
            val updateDomainIconsRequest =
                PeriodicWorkRequestBuilder<DomainMappingsWorker>(172800, TimeUnit.SECONDS, 28800, TimeUnit.SECONDS)
                    .setConstraints(constraints)
                    .addTag("domain_mapping_task")
                    .build()

            // KEEP leaves an existing job with this unique name in place, so repeated calls do not
            // reset its timing.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    "domain_mapping_task",
                    ExistingPeriodicWorkPolicy.KEEP,
                    updateDomainIconsRequest
                )

        }

        /**
         * Cancels by tag, which matches the periodic job; the untagged one-off run is not covered.
         */
        fun cancelScheduledWork(context: Context) {
            WorkManager.getInstance(context).cancelAllWorkByTag("domain_mapping_task")
        }
    }

}
