/*
 * A base for coroutine workers that each upload one file named by the KEY_FILE_ID input. doWork
 * reads the id, lazily creates a UserDataManager shared through the companion object, and hands
 * both to the subclass's uploadFile, whose Result becomes the work's result. Companion helpers
 * cancel one upload by unique work name or all uploads by tag, and showUploadNotification posts a
 * fixed sync notification.
 */
package com.brarilia.passwordmanager.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.userAccount.user.UserDataManager

abstract class BaseUploadWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    companion object {
        const val KEY_FILE_ID = "KEY_FILE_ID"
        const val UPLOAD_FILE_WORKER_TAG = "UPLOAD_FILE_WORKER_TAG"

        /**
         * Kept in the companion, so after the first doWork creates it, one instance is shared by
         * every worker of every subclass in the process.
         */
        private var userDataManager: UserDataManager? = null

        /**
         * Cancels unique work whose name is fileId, so it reaches only uploads that were enqueued
         * under that name.
         */
        fun cancelUpload(fileId: String, context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(fileId)
        }

        fun cancelAllUploads(context: Context) {
            WorkManager.getInstance(context).cancelAllWorkByTag(UPLOAD_FILE_WORKER_TAG)
        }
    }

    override suspend fun doWork(): Result {
        // Without a file id the work fails at once and uploadFile is never called.
        val fileId =
            inputData.getString(KEY_FILE_ID) ?: return Result.failure()

        userDataManager = userDataManager ?: UserDataManager()
        return uploadFile(fileId, userDataManager!!)
    }

    abstract suspend fun uploadFile(fileId: String, userDataManager: UserDataManager): Result

    /**
     * A fixed id means each call replaces the previous upload notification instead of adding
     * another one.
     */
    private val notificationId = 1031

    fun showUploadNotification() {
        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        val channelId = "pwm_upload_worker" + ":" + notificationId

        // The channel id becomes "pwm_upload_worker:1031"; creating a channel that already exists
        // does not add a second one, so calling this on every upload keeps a single channel.
        val notificationChannel =
            NotificationChannel(channelId, "pwm_upload_worker", NotificationManager.IMPORTANCE_HIGH)
        notificationManager?.createNotificationChannel(notificationChannel)

        val notification = NotificationCompat.Builder(applicationContext, channelId)
            .setContentTitle(applicationContext.getString(R.string.sync))
            .setContentText(applicationContext.getString(R.string.arch_sync_backend_subtitle))
            .setStyle(NotificationCompat.BigTextStyle().bigText(applicationContext.getString(R.string.arch_sync_backend_subtitle)))
            .setSmallIcon(R.drawable.sync_status_queued_24)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        notificationManager?.notify(notificationId, notification)
    }


}
