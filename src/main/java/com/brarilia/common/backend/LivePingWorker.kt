/*
 * Periodic keep-alive ping through ConnectClient, run by WorkManager. scheduleLivePing enqueues
 * this worker as unique periodic work named live_ping_tag that needs a connected network.
 * cancelLivePing cancels by the same name, so both must keep using that string. Each run blocks
 * its worker thread until the ping job has finished, then returns the result set by the callback.
 */
package com.brarilia.common.backend

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import api.model.Result2
import com.brarilia.connect.ConnectClient
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

class LivePingWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {

        private val TAG: String = LivePingWorker::class.java.simpleName

        fun cancelLivePing(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork("live_ping_tag")
        }

        /**
         * Returns false if building or enqueuing throws. With KEEP, a schedule already enqueued
         * under this name is left unchanged, so a later call with a different debug flag does not
         * change its intervals.
         */
        fun scheduleLivePing(context: Context, debug: Boolean): Boolean {
            try {
                val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                // repeat interval and flex interval, both in seconds
                val PING_INTERVAL = if (debug) TimeUnit.MINUTES.toSeconds(7) else TimeUnit.MINUTES.toSeconds(26)
                // The flex window is the last part of each period in which a run may happen.
                // Release uses 1560 s periods with a 1440 s window, so each run falls between
                // minute 2 and minute 26 of its period.
                val FLEX_DELAY = if (debug) TimeUnit.MINUTES.toSeconds(5) else TimeUnit.MINUTES.toSeconds(24)

                val pingRequest: PeriodicWorkRequest = PeriodicWorkRequest.Builder(LivePingWorker::class.java, PING_INTERVAL, TimeUnit.SECONDS, FLEX_DELAY, TimeUnit.SECONDS)
                    .setConstraints(constraints)
                    .build()

                WorkManager.getInstance(context).enqueueUniquePeriodicWork("live_ping_tag", ExistingPeriodicWorkPolicy.KEEP, pingRequest)

                return true

            } catch (e: Exception) { }
            return false
        }
    }

    /**
     * Written by the ping callback. If the callback has not set it by the time the job finishes,
     * the default failure is returned.
     */
    var result: Result = Result.failure()

    override fun doWork(): Result {

        // Any response other than Result2.Success maps to failure. The ping runs on the client's
        // scope, so its answer is awaited before the result is returned.
        runBlocking { ConnectClient.ping { connectResponse ->
            result = when (connectResponse) {
                is Result2.Success -> {
                    Log.d(TAG, "live ping successful")
                    Result.success()
                }
                else -> {
                    Log.e(TAG, "live ping failed $connectResponse")
                    Result.failure()
                }
            }
        }.join() }

        return result
    }
}
