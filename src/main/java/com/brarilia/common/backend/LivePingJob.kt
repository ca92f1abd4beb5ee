/*
 * Runs a scheduled job that sends a live ping through ConnectClient whenever the job extras hold
 * an "app_service" string, and ignores the ping's outcome.
 */
package com.brarilia.common.backend

import api.model.Result2 as ConnectResponse
import com.brarilia.connect.ConnectClient
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService

class LivePingJob : JobService() {

    companion object {
        private val TAG: String = LivePingJob::class.java.simpleName
    }

    override fun onStartJob(job: JobParameters): Boolean {
        val appService = job.extras?.getString("app_service")
        if (appService != null) {
            ConnectClient.ping { connectResponse ->
                // the result of the live ping is not acted upon
                if (connectResponse is ConnectResponse.Success) {
                    // live ping succeeded
                } else if (connectResponse is ConnectResponse.Error) {
                    // live ping failed
                }
            }
        }
        // Returning false reports no pending work, so the dispatcher treats the job as finished at
        // once.
        return false
    }

    override fun onStopJob(job: JobParameters): Boolean = false
}
