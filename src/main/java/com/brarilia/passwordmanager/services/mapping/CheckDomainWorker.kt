/*
 * Looks up a server mapping for a web domain in the background when the domain repository does not
 * have one yet. enqueueDomainCheck packs the domain into the request data. doWork reads the domain
 * back under the same key, checks isDomainMapped, and only then calls searchServerByDomain.
 */
package com.brarilia.passwordmanager.services.mapping

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.brarilia.passwordmanager.data.dataRepos.DomainMappingRepo
import app.di.AppComponentHolder

class CheckDomainWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    /**
     * Resolved once, when WorkManager constructs the worker.
     */
    private val domainMappingRepo: DomainMappingRepo =
        AppComponentHolder.getAppComponent().domainMappingRepo

    override fun doWork(): Result {
        val domain = inputData.getString("DOMAIN_MAPPING_DOMAIN")

        // Every branch returns success, so a failed search is not retried.
        return when {
            domain.isNullOrEmpty() -> Result.success()
            domainMappingRepo.isDomainMapped(domain) -> return Result.success()
            else -> {
                domainMappingRepo.searchServerByDomain(domain)
                return Result.success()
            }
        }
    }

    companion object {
        fun enqueueDomainCheck(context: Context, domain: String) {

            // Empty domains are dropped before any work is enqueued.
            if (domain.isEmpty()) return

            val inputTask: Data = workDataOf(
                "DOMAIN_MAPPING_DOMAIN" to domain
            )

            val getDomainRequest: OneTimeWorkRequest = OneTimeWorkRequestBuilder<CheckDomainWorker>()
                .setInputData(inputTask)
                .build()

            val workManager = WorkManager.getInstance(context)
            workManager.enqueue(getDomainRequest)
        }
    }

}
