/*
 * Refreshes cached breach data for the security status about once a day, only while the device is
 * charging on an unmetered network. The periodic job runs four fetch steps in sequence, each gated
 * by its own feature flag, and stores results through the login component's breach stores.
 * cancelCacheRefresh removes the job by the same unique name.
 */
package com.brarilia.passwordmanager.services

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.securityStatus.dataSource.BrariliaBreachesDataSource
import com.brarilia.passwordmanager.securityStatus.dataSource.HibpBreachesDataSource
import com.brarilia.passwordmanager.securityStatus.dataSource.HibpPasswordBreachesDataSource
import com.brarilia.passwordmanager.securityStatus.dataSource.HibpUsernameDataSource
import app.di.AppComponentHolder
import features.FeatureFlags
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RefreshSecurityStatusCacheOnChargeWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {

        fun cancelCacheRefresh(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(TAG)
        }

        fun scheduleCacheRefresh(context: Context) {
            // Before setup completes this returns without scheduling anything.
            if (!AppPreferences.isSetupComplete(context)) return

            // The period is 24 hours expressed in seconds (86,400), and the first run waits at
            // least five minutes after enqueueing.
            val workRequest = PeriodicWorkRequestBuilder<RefreshSecurityStatusCacheOnChargeWorker>(
                REFRESH_INTERVAL_SECONDS, TimeUnit.SECONDS
            )
                .setInitialDelay(5, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.UNMETERED)
                        .setRequiresCharging(true)
                        .build()
                )
                .addTag(TAG)
                .build()

            // KEEP lets an already enqueued refresh win, so repeated calls do not reset the
            // schedule or its initial delay.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                TAG, ExistingPeriodicWorkPolicy.KEEP, workRequest
            )
        }

        private val TAG = RefreshSecurityStatusCacheOnChargeWorker::class.java.simpleName
        private val REFRESH_INTERVAL_SECONDS = TimeUnit.HOURS.toSeconds(24)
    }

    /**
     * Disabled flags and empty lists return normally, so the job reports success; an exception
     * thrown by a fetch ends doWork before the later steps run.
     */
    override suspend fun doWork(): Result {
        tryFetchBrariliaWebsiteBreaches()
        tryFetchHibpWebsiteBreaches()

        tryFetchHibpPasswordBreaches()
        tryFetchHibpUsernameBreaches()

        return Result.success()
    }

    /**
     * This and the HIBP website fetch run on the coroutine context of doWork, not on
     * Dispatchers.IO like the two fetches below.
     */
    fun tryFetchBrariliaWebsiteBreaches() {
        if (FeatureFlags.isBrariliaBreachesEnabled()) {
            AppComponentHolder.getLoginComponent().getWebsiteBreaches()
                .saveRemoteWebsiteBreaches(BrariliaBreachesDataSource().fetchBrariliaBreaches())
        }
    }

    suspend fun tryFetchHibpPasswordBreaches() {
        if (FeatureFlags.isHibpPasswordEnabled()) {
            withContext(Dispatchers.IO) {
                val passwordsList = HibpPasswordBreachesDataSource().fetchData(this) { }
                // An empty result leaves the stored password breaches as they were instead of
                // saving an empty list.
                if (passwordsList.isEmpty()) return@withContext
                // getPasswordBreaches may return null, in which case the fetched list is dropped.
                AppComponentHolder.getLoginComponent().getPasswordBreaches()?.savePasswordBreaches(passwordsList)
            }
        }
    }

    suspend fun tryFetchHibpUsernameBreaches() {
        if (FeatureFlags.isHibpUsernameEnabled()) {
            withContext(Dispatchers.IO) {
                val userNameList = HibpUsernameDataSource().fetchData(this) { }
                // As with passwords, an empty username list skips the save.
                if (userNameList.isEmpty()) return@withContext
                AppComponentHolder.getLoginComponent().getUsernameBreaches().saveUsernameBreaches(userNameList)
            }
        }
    }

    /**
     * HIBP website breaches go to saveLocalWebsiteBreaches, whereas the Brarilia list goes to
     * saveRemoteWebsiteBreaches on the same store.
     */
    fun tryFetchHibpWebsiteBreaches() {
        if (FeatureFlags.isHibpBreachesEnabled()) {
            AppComponentHolder.getLoginComponent().getWebsiteBreaches()
                .saveLocalWebsiteBreaches(HibpBreachesDataSource().fetchHibpBreaches())
        }
    }
}
