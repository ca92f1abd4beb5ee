/*
 * Registers the device's Firebase Cloud Messaging token with the backend in a one-off job that
 * needs a network connection. Scheduling happens only while the device is not marked registered
 * and Play Services is available. doWork uses the stored token or fetches one from Firebase, and
 * sendDeviceToken writes the registered flag that stops further scheduling. Failure paths return
 * retry so WorkManager runs the job again.
 */
package com.brarilia.passwordmanager.services

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.utils.AppUtils
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import app.security2.SettingsStore
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class SendFcmIdWorker(
    appContext: Context,
    params: WorkerParameters,
) : Worker(appContext, params) {

    companion object {

        fun cancelTokenUpload(context: Context) {
            WorkManager.getInstance(context)
                .cancelUniqueWork(TAG)
        }

        fun scheduleTokenUpload(context: Context) {
            val isRegistered = AppPreferences.isGcmRegistered(context)
            val gmsAvailable = AppUtils.isPlayServicesAvailable(context)

            if (isRegistered || !gmsAvailable) return

            val workRequest = OneTimeWorkRequestBuilder<SendFcmIdWorker>()
                .addTag(TAG)
                .setInitialDelay(30, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresCharging(false)
                        .build()
                )
                .build()

            // REPLACE drops any pending upload, so repeated calls restart the 30-second delay.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, workRequest)
        }

        val TAG: String = SendFcmIdWorker::class.java.simpleName
    }

    override fun doWork(): Result {
        var deviceToken = SettingsStore.getGcmId()

        if (deviceToken.isNullOrBlank()) {
            // Tasks.await blocks this background thread until the Firebase token task completes; a
            // failed task surfaces as ExecutionException and the run is retried.
            deviceToken = try {
                Tasks.await(FirebaseMessaging.getInstance().token)
            } catch (e: ExecutionException) {
                Log.w(TAG, "Token task failed", e)
                return Result.retry()
            }
            if (deviceToken.isNullOrBlank()) {
                return Result.retry()
            }
            // Storing the fetched token lets later retries skip the Firebase call.
            SettingsStore.setGcmId(deviceToken)
        }

        Log.d(TAG, "onRunTask $deviceToken")
        return sendDeviceToken(deviceToken)
    }

    fun sendDeviceToken(deviceToken: String): Result {
        val isRegistered = PMRequestHandler.registerPushToken(applicationContext, deviceToken)
        // The flag is written on failure too, storing false, so a failed registration leaves
        // scheduleTokenUpload willing to enqueue again.
        AppPreferences.setGcmRegistered(applicationContext, isRegistered)
        return if (isRegistered) Result.success() else Result.retry()
    }
}
