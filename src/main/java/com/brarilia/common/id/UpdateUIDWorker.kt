/*
 * Asks the backend to replace a registered device's id with the current brariliaId.
 * scheduleUpdateUid enqueues a single unique one-time job that needs a connected network. doWork
 * runs updateUid, which sends a PUT and, once get() returns, stores the server's device id, clears
 * the legacy ids and posts ServerUIDUpdatedEvent. Missing prerequisites and any failed or
 * timed-out request end in retry, so WorkManager runs the job again later.
 */
package com.brarilia.common.id

import android.content.Context
import android.text.TextUtils
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.android.volley.Request
import com.android.volley.toolbox.RequestFuture
import com.brarilia.common.backend.BackendEnvironment
import com.brarilia.passwordmanager.backend.JsonRequest as DeviceIdRequest
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.backend.VolleyQueue
import prefs.PrefsUtils
import app.security2.SettingsStore as Settings
import de.greenrobot.event.EventBus
import events.ServerUIDUpdatedEvent
import deviceid.DeviceIdRequestBody
import deviceid.DeviceIdResponse
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class UpdateUIDWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        val TAG: String = UpdateUIDWorker::class.java.simpleName

        fun scheduleUpdateUid(context: Context) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val updateUIDRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(UpdateUIDWorker::class.java)
                .setConstraints(constraints)
                .build()

            // KEEP ignores new requests while a job with this name is pending or running, so
            // repeated calls from getHardwareIdOfType do not stack up.
            WorkManager.getInstance(context).enqueueUniqueWork("update_uid_service_tag", ExistingWorkPolicy.KEEP, updateUIDRequest)
        }
    }

    /**
     * Assigned only when a response object arrives.
     */
    lateinit var receivedDeviceId: String

    private fun updateUid(context: Context): Result {
        if (!Settings.isDatabaseOpen()) {
            return Result.retry()
        }
        val serverDeviceId = Settings.getRegisteredServerDeviceId()
        val currentIdString = PrefsUtils.getString(context, "brariliaId")

        val accessToken = PMRequestHandler.oeToken
        // Retries until all four values exist; a server id of "0" counts as missing.
        if (TextUtils.isEmpty(serverDeviceId) || TextUtils.isEmpty(currentIdString) || "0" == serverDeviceId || TextUtils.isEmpty(accessToken)) {
            return Result.retry()
        }
        val url =
            String.format("%sdevices/%s?access_token=%s", BackendEnvironment.sslBaseUrl.replace("/android",""),serverDeviceId,
                accessToken)

        val postData = DeviceIdRequestBody(currentIdString)
        val future: RequestFuture<DeviceIdResponse> = RequestFuture.newFuture()
        val queue = VolleyQueue.get(context)
        // The future serves as both the success listener and the error listener, so an error
        // response reaches get() as an ExecutionException.
        val deviceIdRequest = DeviceIdRequest(Request.Method.PUT, url, postData, DeviceIdResponse::class.java, future, future)
        queue.add(deviceIdRequest)
        try {
            // Blocks this worker thread for at most 4000 ms; a TimeoutException leads to retry.
            val response = future.get(4000, TimeUnit.MILLISECONDS)
            if (response != null) {
                receivedDeviceId = response.deviceId

                if (!TextUtils.isEmpty(receivedDeviceId)) {
                    Settings.setRegisteredServerDeviceId(receivedDeviceId)
                }
            }
            // Also reached when the response is null, so the legacy ids are cleared whenever get()
            // returns without throwing.
            DeviceIdHelper.clearStoredIds(context)
            HardwareIdentifiers.clearRpcHardwareId(context)
            EventBus.getDefault().post(ServerUIDUpdatedEvent())
            return Result.success()
        } catch (ie: InterruptedException) {
        } catch (ee: ExecutionException) {
        } catch (te: TimeoutException) {
        } catch (e: java.lang.Exception ) {

        }
        return Result.retry()
    }

    override fun doWork(): Result {
        val result = updateUid(applicationContext)
        Log.d(TAG, "onRunJob result: $result")
        return result
    }

}
