/*
 * Runs a daily background refresh while the device is charging and on an unmetered network: it
 * reschedules the sync job, refreshes data when the user has an active plan, and runs a background
 * sync. The companion's schedule registers one persisted periodic task, tagged with the class's
 * simple name, and only when Play Services is available and sync is enabled. cancel removes that
 * task by the same tag. onRunTask checks the sync setting again, so a task left scheduled does
 * nothing once sync is turned off.
 */
package com.brarilia.passwordmanager.amazoncognito.services

import android.content.Context

import com.brarilia.passwordmanager.licensing.LicensingHelper
import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.GcmTaskService
import com.google.android.gms.gcm.PeriodicTask
import com.google.android.gms.gcm.Task
import com.google.android.gms.gcm.TaskParams

import app.state.AppState
import app.vault.core.BackgroundSync
import app.vault.core.Injector
import app.vault.core.util.PlayServicesUtils

import java.util.concurrent.TimeUnit

class DataFetchingOnChargeTaskService : GcmTaskService() {
    companion object {
        private val TAG: String = DataFetchingOnChargeTaskService::class.java.simpleName
        /**
         * 24 hours converted to 86400 seconds, the period between runs.
         */
        private val PERIOD_SECONDS = TimeUnit.HOURS.toSeconds(24)

        fun cancel(context: Context) {
            GcmNetworkManager.getInstance(context).cancelTask(TAG, DataFetchingOnChargeTaskService::class.java)
        }

        /**
         * Returns false without touching the scheduler when either precondition fails; true only
         * means the task was handed to GcmNetworkManager.
         */
        fun schedule(context: Context): Boolean {
            if (!PlayServicesUtils.isAvailable(context))
                return false

            if (!AppState.isSyncEnabled(context))
                return false

            val scheduler = GcmNetworkManager.getInstance(context)
            val task = PeriodicTask.Builder()
                    .setService(DataFetchingOnChargeTaskService::class.java)
                    .setPeriod(DataFetchingOnChargeTaskService.Companion.PERIOD_SECONDS)
                    .setTag(DataFetchingOnChargeTaskService.Companion.TAG)
                    .setRequiredNetwork(Task.NETWORK_STATE_UNMETERED)
                    .setRequiresCharging(true)
                    .setUpdateCurrent(false)
                    .setPersisted(true)
                    .build()
            scheduler.schedule(task)
            return true
        }
    }

    override fun onRunTask(params: TaskParams?): Int {
        if (!AppState.isSyncEnabled(this))
            // Reporting success here stops the scheduler from retrying this run while the periodic
            // task stays registered.
            return GcmNetworkManager.RESULT_SUCCESS

        SyncDataJobService.scheduleSync(this)

        // only if the user has an active plan
        if (LicensingHelper.hasActivePlan()) {
            Injector.dataComponent.dataManager().refreshData()
        }

        BackgroundSync.getInstance().sync()

        // Success is reported whatever the calls above did.
        return GcmNetworkManager.RESULT_SUCCESS
    }
}
