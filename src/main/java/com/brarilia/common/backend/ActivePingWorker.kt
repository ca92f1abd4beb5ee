/*
 * Background job that reports the app instance state to the OAuth backend. doWork rebuilds the
 * stored OAuth data from a JSON string in the input data, wraps it in an OAuthController, and asks
 * that controller to update the app instance state with this worker as the listener. The job
 * succeeds as soon as the update has been started, provided a token and an app instance id are
 * present, and fails otherwise. The listener callbacks leave the returned result unchanged.
 */
package com.brarilia.common.backend

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.listener.AppInstanceUpdateListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

internal class ActivePingWorker(context: Context, params: WorkerParameters) : Worker(context, params),
    AppInstanceUpdateListener {

    companion object {

        private val TAG: String = ActivePingWorker::class.java.simpleName
    }

    lateinit var oAuthController: OAuthController
    var result: Result = Result.failure()

    /**
     * Returns null for a null string, an empty string or JSON that Gson rejects, so doWork treats
     * all three as missing data and fails.
     */
    private fun getOAuthDataHolder(dataHolderString: String?): OAuthDataHolder? {
        if (dataHolderString.isNullOrEmpty()) {
            return null
        }
        try { return Gson().fromJson<DataHolderImpl>(dataHolderString, DataHolderImpl::class.java) }
        catch (e: JsonSyntaxException) { }
        return null
    }

    override fun doWork(): Result {
        val dataHolder = getOAuthDataHolder(inputData.getString("data_holder_extra"))
        if (dataHolder != null) {
            oAuthController = OAuthController(dataHolder)
            // Prefers the permanent token: if permanent is "" and anonymous is "abc", the check
            // below sees "abc".
            val accessToken = dataHolder.permanentAccessToken.ifEmpty { dataHolder.anonymousAccessToken }
            val appInstanceId = dataHolder.appInstanceId

            if (accessToken.isNotEmpty() && appInstanceId.isNotEmpty()) {
                oAuthController.updateAppInstanceState(appInstanceId, this)
                return Result.success()
            }
        }
        return Result.failure()
    }

    override fun onUpdateSuccess() {}

    override fun onUpdateError() {}

    internal data class TokenRefreshedEvent(val dataHolder: OAuthDataHolder)
}
