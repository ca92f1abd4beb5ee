/*
 * Refreshes cached security-status data from a GCM task, with each part run only when its
 * RefreshPolicy check says it is due. Website breaches for the device language are fetched
 * synchronously and written to the repository cache. A breached-domain request is also made
 * through HibpService. Password and username breaches are fetched in GlobalScope coroutines, so
 * onRunTask returns before those fetches finish. The companion cancels the task by the tag built
 * from the class's simple name.
 */
package com.brarilia.passwordmanager.securityStatus

import android.content.Context

import com.brarilia.passwordmanager.hibp.HibpService
import com.brarilia.passwordmanager.securityStatus.dataSource.HibpPasswordBreachesDataSource
import com.brarilia.passwordmanager.securityStatus.dataSource.HibpUsernameDataSource
import com.brarilia.passwordmanager.utils.error.NetworkConnectivityError

import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.GcmTaskService
import com.google.android.gms.gcm.TaskParams

import app.vault.core.Injector
import app.vault.core.security.api.BreachesApiClient
import app.vault.core.security.api.model.WebsiteBreach
import app.vault.core.security.cache.RefreshPolicy

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.util.Locale
import java.util.concurrent.TimeUnit

class RefreshSecurityStatusCacheOnChargeTaskService : GcmTaskService() {

    override fun onRunTask(taskParams: TaskParams?): Int {
        if (RefreshPolicy.shouldRefreshWebsiteBreaches()) {
            val websiteCache = Injector.securityStatusComponent
            val passwordsSummaries = websiteCache.websiteBreachesDataRepo()
            // Starts as null so that a connectivity error can leave it null, which is a separate
            // case from an empty list.
            var favicons: ArrayList<WebsiteBreach>? = null
            try {
                favicons = ArrayList()
                // fetch website breaches for the current language
                val response = BreachesApiClient.service()
                        .getWebsiteBreaches(Locale.getDefault().language)
                        .execute()
                // A non-2xx response or a null body leaves the list empty; for example, an HTTP
                // 500 passes an empty list to updateCache.
                if (response.isSuccessful) {
                    val breaches = response.body()?.breaches
                    if (breaches != null) {
                        favicons.addAll(breaches)
                    }
                }
            } catch (err: NetworkConnectivityError) {
                err.printStackTrace()
                favicons = null
            }
            // updateCache receives null after a NetworkConnectivityError, and the fetched list
            // (possibly empty) otherwise.
            passwordsSummaries.updateCache(favicons)
        }

        if (RefreshPolicy.shouldRefreshHibpWebsites()) {
            try {
                val response = HibpService().apiService.getBreachedDomain().execute()
                val hibpDomains: List<Any>? = if (response.isSuccessful) response.body() else ArrayList()
            } catch (err: NetworkConnectivityError) {
                // Connectivity failures are only logged; no cache is updated on this path.
                err.printStackTrace()
            }

        }

        if (RefreshPolicy.shouldRefreshHibpPasswords()) {
            // The coroutine is not tied to the service's lifecycle, and fetchBreaches receives the
            // coroutine's own scope.
            GlobalScope.launch {
                HibpPasswordBreachesDataSource().fetchBreaches(this) {

                }
            }
        }


        if (RefreshPolicy.shouldRefreshHibpUsernames()) {
            GlobalScope.launch {
                HibpUsernameDataSource().fetchBreaches(this) {

                }
            }
        }

        // Success is returned even when fetches failed or the launched coroutines are still
        // running.
        return GcmNetworkManager.RESULT_SUCCESS
    }

    companion object {
        private val TAG: String = RefreshSecurityStatusCacheOnChargeTaskService::class.java.simpleName
        private val PERIOD_SECONDS = TimeUnit.HOURS.toSeconds(24)

        /**
         * Uses the same tag and service class that identify the task in GcmNetworkManager.
         */
        fun cancel(context: Context) {
            GcmNetworkManager.getInstance(context)
                    .cancelTask(RefreshSecurityStatusCacheOnChargeTaskService.TAG, RefreshSecurityStatusCacheOnChargeTaskService::class.java)
        }
    }
}
