/*
 * Asks the server, in the background, for a mapping of an app package name together with its hash.
 * enqueuePackageCheck stores both values under fixed keys, and doWork reads them back with the
 * same keys. doWork calls searchServerByPackage only when both values are present and non-empty.
 */
package com.brarilia.passwordmanager.services.mapping

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.brarilia.passwordmanager.data.dataRepos.DomainMappingRepo
import app.di.AppComponentHolder

class CheckPackageWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    private val domainMappingRepo: DomainMappingRepo =
        AppComponentHolder.getAppComponent().domainMappingRepo

    private val TAG: String? = CheckPackageWorker::class.java.simpleName

    override fun doWork(): Result {
        val hash = inputData.getString("DOMAIN_MAPPING_HASH")
        val packageName = inputData.getString("DOMAIN_MAPPING_PACKAGE_NAME")

        // A missing or empty hash or package name ends the job without a lookup. Either way the
        // job reports success, and the search result is not used.
        when {
            hash.isNullOrEmpty() -> return Result.success()
            packageName.isNullOrEmpty() -> return Result.success()
            else -> {
                domainMappingRepo.searchServerByPackage(packageName, hash)
            }
        }
        return Result.success()
    }

    companion object {
        /**
         * No input check is made here; empty values are filtered out in doWork after the job has
         * started.
         */
        fun enqueuePackageCheck(context: Context, packageName: String, hash: String) {
            val inputTask = workDataOf(
                "DOMAIN_MAPPING_HASH" to hash,
                "DOMAIN_MAPPING_PACKAGE_NAME" to packageName
            )
            val getDomainRequest: OneTimeWorkRequest =
                OneTimeWorkRequestBuilder<CheckPackageWorker>()
                    .setInputData(inputTask)
                    .build()
            val workManager = WorkManager.getInstance(context)
            workManager.enqueue(getDomainRequest)
        }
    }
}
