/*
 * Sends an OTP approval for a request in the background once the device has a network connection.
 * enqueueNotification stores the request id and account id in input data and enqueues unique work.
 * doWork reads both ids back, looks up the account's authenticator in AccountStore, and passes it
 * to NotificationHelper2.sendApproval. Missing input or an account with no authenticator ends in
 * success without sending anything, so such work is never retried.
 */
package com.brarilia.passwordmanager.services

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.net.AccountStore
import app.net.NotificationHelper2
import app.authenticator.model.Authenticator2

class OtpApproveNotificationWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        val requestId = inputData.getString(REQUEST_ID) ?: return Result.success()

        val accountId = inputData.getString(ACCOUNT_ID) ?: return Result.success()

        val authenticator = AccountStore.getAuthenticator(accountId)

        authenticator?.let {
            sendApproval(applicationContext, requestId, it)
        }

        return Result.success()
    }

    /**
     * This forwards to NotificationHelper2 with the argument order changed: authenticator first,
     * then context, then request id.
     */
    fun sendApproval(context: Context, requestId:String, authenticator: Authenticator2) {
        NotificationHelper2.sendApproval(authenticator, context, requestId)
    }

    companion object {
        /**
         * This constant serves both as the tag and as the unique work name.
         */
        private const val KEY_REQUEST_TAG = "OtpApproveNotificationWorker:WORKER_TAG"
        private const val REQUEST_ID = "request_id"
        private const val ACCOUNT_ID = "account_id"

        fun enqueueNotification(context: Context, requestId:String, accountId: String) {
            val workData = Data.Builder()
                .putAll(mapOf(REQUEST_ID to requestId, ACCOUNT_ID to accountId))
                .build()

            val workConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            val request = OneTimeWorkRequest.Builder(OtpApproveNotificationWorker::class.java)
                .setConstraints(workConstraints)
                .setInputData(workData)
                .addTag(KEY_REQUEST_TAG)
                .build()

            // The unique name is this fixed constant, not the request id, so all approvals share
            // one slot. With REPLACE, a new enqueue cancels any approval still waiting, for
            // example one held back by the network constraint, and only the latest request is
            // sent.
            WorkManager.getInstance(context).enqueueUniqueWork(
                KEY_REQUEST_TAG,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }
    }
}
