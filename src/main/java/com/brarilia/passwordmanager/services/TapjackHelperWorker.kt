/*
 * Runs a one-off background check and saves the result of AppUtils.containsNoBlockedApps as the
 * tapjacking-prevention preference. The companion enqueue queues a single unique request named
 * after the class, and doWork runs the check once whenever WorkManager executes it.
 */
package com.brarilia.passwordmanager.services

import android.content.Context
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.utils.AppUtils

class TapjackHelperWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    companion object {

        private val TAG = TapjackHelperWorker::class.java.simpleName

        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(TapjackHelperWorker::class.java)
                .addTag(TAG)
                .build()
            // REPLACE cancels any pending request under the same name, so repeated calls leave at
            // most one queued check.
            WorkManager.getInstance(context).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request)
        }

    }

    override fun doWork(): Result {
        val preventTapjack = AppUtils.containsNoBlockedApps(applicationContext)
        Log.d(TAG, "shouldPreventTapjacking? $preventTapjack")
        AppPreferences.setTapjackingPrevent(applicationContext, preventTapjack)
        return Result.success()
    }
}
