/*
 * Runs a one-off background license check and reports its outcome. `schedule` asks Google Play
 * services for availability. If they are usable, it tells `AccountDataManager` that a check is
 * pending, queues this service as a persisted task that needs a network connection, and posts a
 * start event. Otherwise it only posts an unavailable event. When the task runs, `onRunTask` loads
 * the saved user profile and asks `BackendClient` for that user's licenses, passing this service
 * as the callback. The success callback caches the licenses, and both callbacks post a
 * `LicenseCheckResultEvent`, record the result in `AppReset` and finish the check in
 * `AccountDataManager`.
 */
package com.brarilia.passwordmanager.services

import android.content.Context
import com.brarilia.oauth2.model.UserProfile
import com.brarilia.common.licensing.LicensesCallback
import com.brarilia.common.licensing.models.restful.License
import com.brarilia.common.storage.LicenseCache
import com.brarilia.passwordmanager.AccountDataManager
import com.brarilia.passwordmanager.AppReset
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.backend.BackendClient
import com.brarilia.passwordmanager.events.LicenseCheckResultEvent
import com.brarilia.passwordmanager.events.LicenseCheckStartedEvent
import com.brarilia.passwordmanager.licensing.LicenseHelper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.GcmTaskService
import com.google.android.gms.gcm.OneoffTask
import com.google.android.gms.gcm.Task
import com.google.android.gms.gcm.TaskParams
import de.greenrobot.event.EventBus

class CheckPwmLicensesService : GcmTaskService(), LicensesCallback {

    companion object {
        private val TAG = CheckPwmLicensesService::class.java.simpleName

        fun schedule(context : Context){
            val gam = GoogleApiAvailability.getInstance()
            val resultCode = gam.isGooglePlayServicesAvailable(context)
            // Play services usable (possibly after an update): run the license check as a one-off task
            if(resultCode == ConnectionResult.SUCCESS || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED){
                AccountDataManager.onLicenseCheckScheduled(context)
                // The window of 0 to 3 seconds asks for a near-immediate run. `setUpdateCurrent`
                // replaces a still-pending task with the same tag instead of queueing a second
                // one. `setPersisted` keeps the task across device reboots.
                GcmNetworkManager.getInstance(context).schedule(OneoffTask.Builder()
                        .setService(CheckPwmLicensesService::class.java)
                        .setExecutionWindow(0L, 3L)
                        .setTag(TAG)
                        .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                        .setUpdateCurrent(true)
                        .setPersisted(true)
                        .build())
                EventBus.getDefault().post(LicenseCheckStartedEvent())
            }else{
                // Nothing is scheduled on this path, and `AccountDataManager` is not told that a
                // check started.
                EventBus.getDefault().post(LicenseCheckResultEvent(LicenseCheckResultEvent.PLAY_SERVICES_UNAVAILABLE))
            }
        }
    }

    override fun onRunTask(taskParams: TaskParams?): Int {
        val user = UserProfile.load()
        // Without a saved profile there is no e-mail to query, so the task asks to be retried
        // later.
        user ?: return GcmNetworkManager.RESULT_RESCHEDULE

        // Only a true return from `queryLicenses` ends the task. A false return reschedules it.
        if (BackendClient.queryLicenses(PManagerApplication.instance, user.email, this)) {
            return GcmNetworkManager.RESULT_SUCCESS
        }

        return GcmNetworkManager.RESULT_RESCHEDULE

    }

    override fun onLicenseQuerySuccess(licenses: List<License>?) {
        // A null license list counts as having no password-manager license.
        val hasPwmLicense:Boolean = licenses?.let { LicenseHelper.hasPwmLicense(licenses) } ?: false
        LicenseCache.store(licenses)
        EventBus.getDefault().post(LicenseCheckResultEvent(hasPwmLicense,LicenseHelper.getLicenseDetails(licenses)))
        // The result is recorded as successful before `AccountDataManager` is told the check
        // finished, with a null error code.
        AppReset.setLicenseCheckResult(this, true)
        AccountDataManager.onLicenseCheckFinished(this,null)
    }

    override fun onLicenseQueryError(errorCode: Int, message: String?) {
        // The error code is passed both in the posted event and to `AccountDataManager`.
        AppReset.setLicenseCheckResult(this, false)
        EventBus.getDefault().post(LicenseCheckResultEvent(errorCode))
        AccountDataManager.onLicenseCheckFinished(this,errorCode)
    }
}
