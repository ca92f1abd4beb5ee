/*
 * Performs a logout in the background on the IO dispatcher. enqueueLogout packs the logout type as
 * its ordinal, together with an optional error message, into input data. doWork turns the ordinal
 * back into a LogoutType and hands both values to LogoutUtils.logoutSync. The Result that
 * logoutSync returns becomes the worker's own result.
 */
package com.brarilia.passwordmanager.services

import android.content.Context
import androidx.work.Data
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.brarilia.passwordmanager.logout.LogoutUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LogoutWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // The enum is passed by ordinal because Data holds only primitives and strings. A missing
        // value falls back to UNKNOWN. The mapping holds only while LogoutType keeps the same
        // constant order between enqueue and run.
        val logoutTypeOrdinal = inputData.getInt(
            LOGOUT_TYPE_EXTRA_ORDINAL,
            LogoutUtils.LogoutType.UNKNOWN.ordinal
        )
        // This is null when enqueueLogout received no error message.
        val logoutError = inputData.getString(LOGOUT_ERROR)
        return withContext(Dispatchers.IO) {
            LogoutUtils.logoutSync(
                applicationContext,
                LogoutUtils.LogoutType.values()[logoutTypeOrdinal],
                logoutError
            )
        }
    }

    companion object {
        private const val LOGOUT_TYPE_EXTRA_ORDINAL = "LOGOUT_TYPE_EXTRA_ORDINAL"
        private const val LOGOUT_ERROR = "LOGOUT_ERROR"

        fun enqueueLogout(
            context: Context,
            logoutType: LogoutUtils.LogoutType,
            logoutError: String?
        ) {
            val data = Data.Builder()
                .putAll(
                    mapOf(
                        LOGOUT_TYPE_EXTRA_ORDINAL to logoutType.ordinal,
                        LOGOUT_ERROR to logoutError
                    )
                )
                .build()

            val request = OneTimeWorkRequest.Builder(LogoutWorker::class.java)
                .setInputData(data)
                .build()
            // There are no constraints and no unique name, so the logout runs without waiting for
            // a network, and each call enqueues its own logout.
            WorkManager.getInstance(context).enqueue(request)
        }
    }


}
