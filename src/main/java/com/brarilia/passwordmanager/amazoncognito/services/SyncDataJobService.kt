/*
 * Schedules a Cognito sync through JobScheduler and keeps the job running until the sync reports
 * back. onStartJob subscribes this service to the default EventBus and, for a logged-in user,
 * starts the sync and returns true. A SyncDataResultsEvent then unregisters the service and
 * finishes the job.
 */
package com.brarilia.passwordmanager.amazoncognito.services

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import app.di.AppComponentHolder
import app.core.shared.UserSession
import app.core.shared.auth.AuthTokenProvider
import com.brarilia.passwordmanager.events.SyncDataResultsEvent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.greenrobot.event.EventBus

class SyncDataJobService : JobService() {
    companion object {
        val TAG = SyncDataJobService::class.java.simpleName

        /**
         * Schedule a Cognito synchronisation job.
         */
        fun scheduleSync(context: Context) {
            // A missing token is only reported as a non-fatal exception, and scheduling still goes
            // ahead.
            if (AuthTokenProvider.authToken().isNullOrBlank()) {
                val e = Exception("Sync requested without auth token - debug exception")
                FirebaseCrashlytics.getInstance().also {
                    it.recordException(e)
                }
            }
            val componentName = ComponentName(context, SyncDataJobService::class.java)

            // Because the job id is fixed, a new request replaces any pending sync job with that
            // id.
            val info = JobInfo.Builder(545876, componentName).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build()
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            scheduler.schedule(info)
        }
    }

    /**
     * Kept so that the result handler can hand the same parameters to jobFinished.
     */
    var jobParameters: JobParameters? = null

    override fun onStartJob(jobParameters: JobParameters?): Boolean {
        this.jobParameters = jobParameters
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        return if (UserSession.isLoggedIn(applicationContext)) {
            AppComponentHolder.getAppComponent().cognitoSyncManager().sync()
            true
        } else {
            EventBus.getDefault().unregister(this)
            false
        }
    }

    override fun onStopJob(jobParameters: JobParameters?): Boolean {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // Returning false asks the system not to reschedule the stopped job.
        return false
    }

    /**
     * Passing false to jobFinished means the job is never retried, whatever the sync result was.
     */
    fun onEventMainThread(event: SyncDataResultsEvent) {
        EventBus.getDefault().unregister(this)
        jobFinished(jobParameters, false)
    }
}
