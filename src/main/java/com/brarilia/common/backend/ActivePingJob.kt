/*
 * Schedules a recurring background job that needs a network connection and, when it runs, asks the
 * controller to update the app instance state, using OAuth data read back from a JSON snapshot in
 * the job extras. scheduleJob writes a Gson copy of the given holder into the extras bundle.
 * onStartJob reads that copy back, checks for a token and an instance id, and starts the update
 * with this service as the listener. Either listener callback ends the run through jobFinished
 * with the parameters saved at start, so jobParameters must be set before the update begins.
 * cancelJob removes the job by the tag that scheduleJob uses.
 */
package com.brarilia.common.backend

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import com.brarilia.passwordmanager.BuildConfig
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.listener.AppInstanceUpdateListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.firebase.jobdispatcher.Constraint
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.firebase.jobdispatcher.Lifetime
import com.firebase.jobdispatcher.Trigger
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

class ActivePingJob : JobService(), AppInstanceUpdateListener {

    private lateinit var jobParameters: JobParameters
    private lateinit var oAuthController: OAuthController

    override fun onStartJob(job: JobParameters): Boolean {
        // Saved first because the listener callbacks need these parameters later to call
        // jobFinished.
        jobParameters = job
        val extrasData = job.extras?.getString(DATA_HOLDER_EXTRA)
        val dataHolder = getOAuthDataHolder(extrasData)
        if (dataHolder == null) {
            // Returning false tells the dispatcher that no work is pending, so missing, empty or
            // malformed extras end this run at once.
            return false
        }

        oAuthController = OAuthController(dataHolder)

        // The permanent token wins whenever it is non-empty; for example, a permanent token of ""
        // and an anonymous token of "abc" gives "abc".
        val accessToken = if (dataHolder.permanentAccessToken.isEmpty())
            dataHolder.anonymousAccessToken
        else dataHolder.permanentAccessToken

        val appInstance = dataHolder.appInstanceId

        // accessToken is only checked here and is never passed on; the controller receives the
        // whole dataHolder instead.
        if (accessToken.isEmpty() || appInstance.isNullOrEmpty()) {
            return false
        }

        oAuthController.updateAppInstanceState(appInstance, this)
        // Returning true keeps the job open until onUpdateError or onUpdateSuccess calls
        // jobFinished.
        return true
    }

    override fun onUpdateError() {
        // Passing false means this run is not retried early; the recurring trigger still sets the
        // next run.
        jobFinished(jobParameters, false)
    }

    override fun onUpdateSuccess() {
        jobFinished(jobParameters, false)
    }

    /**
     * Returns null for null, empty or syntactically invalid JSON, so onStartJob treats all three
     * cases alike.
     */
    private fun getOAuthDataHolder(dataHolderString: String?): OAuthDataHolder? {
        try {
            if (dataHolderString.isNullOrEmpty()) {
                return null
            }

            // Gson matches the private field names, so renaming a field changes the stored format
            // and breaks reading jobs that were scheduled earlier.
            return Gson().fromJson(dataHolderString, OAuthDataHolderImplementation::class.java)
        } catch (e: JsonSyntaxException) {
            /* NOP */
        }
        return null
    }

    override fun onStopJob(parameters: JobParameters?): Boolean {
        // Returning false asks the dispatcher not to retry a run that was stopped before it
        // finished.
        return false
    }

    /**
     * A snapshot copied from another holder when the job is scheduled; its save methods change
     * only this copy, and the ones for app instance, device and user data discard their input.
     */
    class OAuthDataHolderImplementation(dataHolder: OAuthDataHolder) : OAuthDataHolder {

        private var expirationDate: Long = dataHolder.expirationDate
        private var savedDate: Long = dataHolder.savedDate
        private var anonymousAccessToken: String = dataHolder.anonymousAccessToken
        private var permanentAccessToken: String = dataHolder.permanentAccessToken
        private var refreshToken: String = dataHolder.refreshToken
        private val appInstance: String = dataHolder.appInstance
        private val appInstanceId: String = dataHolder.appInstanceId
        private val oeDeviceId: String = dataHolder.getOEdeviceId()
        private val hardwareId: String = dataHolder.hardwareId
        private val oeUserId: String = dataHolder.getOEuserId()
        private val fcmToken: String? = dataHolder.fcmToken

        override fun savePermanentAccessToken(token: String) {
            permanentAccessToken = token
        }

        override fun savePermanentAnonymousAccessToken(token: String) {
            anonymousAccessToken = token
        }

        override fun saveRefreshToken(token: String) {
            refreshToken = token
        }

        override fun saveExpirationDate(expireIn: Long) {
            expirationDate = expireIn
            // elapsedRealtime restarts at each boot, so savedDate only compares with times from
            // the same boot.
            savedDate = SystemClock.elapsedRealtime()
        }

        override fun saveAppInstance(appInstance: String) {
            // Do nothing
        }

        override fun getExpirationDate(): Long = expirationDate

        override fun getSavedDate(): Long = savedDate

        override fun getAnonymousAccessToken(): String = anonymousAccessToken

        override fun getPermanentAccessToken(): String = permanentAccessToken

        override fun getRefreshToken(): String = refreshToken

        override fun getAppInstance(): String = appInstance

        override fun getAppInstanceId(): String = appInstanceId

        override fun getOEdeviceId(): String = oeDeviceId

        override fun getHardwareId(): String = hardwareId

        override fun getOEuserId(): String = oeUserId

        override fun getFcmToken(): String? = fcmToken

        override fun saveDeviceData(deviceData: String) {
            // Do nothing
        }

        override fun saveUserData(userData: String) {
            // Do nothing
        }
    }

    data class TokenRefreshedEvent(val dataHolder: OAuthDataHolder)

    companion object {

        const val DATA_HOLDER_EXTRA = "data_holder_extra"

        val TAG: String = ActivePingJob::class.java.simpleName

        fun cancelJob(context: Context) {
            // The tag must match the one in scheduleJob, or nothing is cancelled.
            FirebaseJobDispatcher(GooglePlayDriver(context)).cancel("active_ping_tag")
        }

        // Return whether the job was scheduled
        fun scheduleJob(context: Context, dataHolder: OAuthDataHolder): Boolean {
            // Only the fields copied into the snapshot class end up in the bundle.
            val dataHolderString = Gson().toJson(OAuthDataHolderImplementation(dataHolder))

            val jobDispatcher = FirebaseJobDispatcher(GooglePlayDriver(context))
            val bundle = Bundle()
            bundle.putString(DATA_HOLDER_EXTRA, dataHolderString)
            try {
                // mustSchedule throws on failure, which is caught below and turned into false.
                // setReplaceCurrent means repeated calls keep one job and refresh its extras. The
                // window is 300 to 420 seconds in debug builds and 86400 to 93600 seconds
                // otherwise.
                jobDispatcher.mustSchedule(
                    jobDispatcher.newJobBuilder()
                        .setService(ActivePingJob::class.java)
                        .setTag("active_ping_tag")
                        .setLifetime(Lifetime.FOREVER)
                        .setRecurring(true)
                        .setTrigger(
                            Trigger.executionWindow(
                                if (BuildConfig.DEBUG) 300 else 24 * 60 * 60, //in seconds, 5 min/24 hr
                                if (BuildConfig.DEBUG) 420 else 26 * 60 * 60
                            )
                        )
                        .setReplaceCurrent(true)
                        .setConstraints(
                            Constraint.ON_ANY_NETWORK
                        )
                        .setExtras(bundle)
                        .build()
                )
                return true
            } catch (e: FirebaseJobDispatcher.ScheduleFailedException) {
                /* NOP */
            }
            return false
        }
    }
}
