/*
 * Keeps the embargo status in SettingsStore current, first from an IP-based check and then from
 * the user's profile compliance fields. schedule sets up a daily periodic run that needs a network
 * connection, plus an immediate one-off run when the stored last-validation time is exactly 0.
 * doWork reads and rewrites that same AppPreferences timestamp. The IP check therefore runs only
 * when the stamp is 0, when it is older than VALIDATION_PERIOD_MILLIS, or when
 * UserDataManager.isAllowed is false. A failed or empty profile fetch returns retry.
 */
package com.brarilia.passwordmanager.services

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.WorkerParameters
import api.model.Result2
import com.brarilia.connect.ConnectClient
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.userAccount.user.EmbargoStatus
import com.brarilia.passwordmanager.userAccount.user.UserDataManager
import settings.SettingsStore
import java.util.concurrent.TimeUnit

class TradeComplianceValidationWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
    companion object {
        private val TAG = TradeComplianceValidationWorker::class.java.simpleName
        private val WORK_NAME = TAG
        /**
         * 29 days in milliseconds is 29 × 86,400,000 = 2,505,600,000 ms.
         */
        val VALIDATION_PERIOD_MILLIS = TimeUnit.DAYS.toMillis(29)

        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val lastSyncDate = AppPreferences.getTradeComplianceWorker(context)
            // Only a stored value of exactly 0 adds the immediate run, and null skips it. This
            // request uses plain enqueue rather than unique work, so each call made while the
            // value is still 0 queues another run.
            if (lastSyncDate != null && lastSyncDate == 0L) {
                val immediateWorkRequest: WorkRequest = OneTimeWorkRequestBuilder<TradeComplianceValidationWorker>()
                    .setConstraints(constraints)
                    .build()
                WorkManager.getInstance(context).enqueue(immediateWorkRequest)
            }

            // Daily period with a 12 hour flex window
            val request = PeriodicWorkRequestBuilder<TradeComplianceValidationWorker>(1, TimeUnit.DAYS, 12, TimeUnit.HOURS)
                .setConstraints(constraints)
                .addTag(WORK_NAME)
                .build()

            // KEEP leaves an existing periodic schedule in place, so repeated calls do not restart
            // its timing.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request
                )
            Log.d(TAG, "$TAG has been scheduled")
        }

    }

    override suspend fun doWork(): Result {
        var embargoByIp: EmbargoStatus? = null
        val lastValidationTime = AppPreferences.getTradeComplianceWorker(applicationContext)

        // Example: a stamp taken 30 days ago gives a difference of 2,592,000,000 ms, which is
        // above the 2,505,600,000 limit, so the check runs.
        if (lastValidationTime == 0L ||
            System.currentTimeMillis() - lastValidationTime > VALIDATION_PERIOD_MILLIS ||
            !UserDataManager.isAllowed
        ) {
            // The timestamp is written before the IP lookup, so the 29-day window restarts even
            // when the lookup returns null.
            AppPreferences.setTradeComplianceWorker(
                applicationContext,
                System.currentTimeMillis()
            )
            embargoByIp = UserDataManager.getIpPingStatus()
        }

        Log.d(TAG, "Embargo By IP status = $embargoByIp")
        // When the IP check is skipped, embargoByIp stays null and the stored status is left as it
        // was.
        embargoByIp?.let {
            SettingsStore.setEmbargoStatus(it.name)
        }

        if (UserDataManager.isAllowed && AppPreferences.isSetupComplete(applicationContext)) {
            val myProfileResult = ConnectClient.meSync()
            when (myProfileResult) {
                is Result2.Error -> {
                    Log.e(TAG, "Can't get my Profile $myProfileResult")
                    return Result.retry()
                }
                is Result2.Success -> {
                    // A success that has no data or attributes is retried, the same as an error.
                    val attributes =
                        myProfileResult.result.data?.attributes
                            ?: return Result.retry()
                    // The restriction is set only when a verification date exists and approval is
                    // explicitly false. When it applies, it overwrites any status the IP step
                    // saved above.
                    if (attributes.statusUsComplianceVerifiedDate != null && attributes.statusUsComplianceApproved == false) {
                        SettingsStore.setEmbargoStatus(EmbargoStatus.UNAVAILABLE_FOR_LEGAL_REASON.name)
                    }
                }
            }
        }
        return Result.success()
    }
}
