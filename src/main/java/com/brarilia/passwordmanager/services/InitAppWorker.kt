/*
 * Runs one-time app initialization on WorkManager's background thread and records whether an
 * autofill service is enabled. schedule enqueues a single request with no constraints. doWork
 * calls AppInitializer.initialize, makes one DomainNormalizer lookup, and then writes the autofill
 * state into AppPreferences.
 */
package com.brarilia.passwordmanager.services

import android.content.Context
import android.view.autofill.AutofillManager
import androidx.core.content.ContextCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.net.DomainNormalizer
import app.password.AppInitializer
import com.brarilia.passwordmanager.AppPreferences

class InitAppWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    override fun doWork(): Result {
        AppInitializer.initialize()
        // The returned domain is discarded, so only the call's side effects matter here.
        DomainNormalizer.getTopPrivateDomain("init.com")

        val autofillManager =
            ContextCompat.getSystemService(applicationContext, AutofillManager::class.java)
        // A missing AutofillManager and a device without autofill support both store false, so the
        // preference is written on every run.
        if (autofillManager != null && autofillManager.isAutofillSupported) {
            val autofillOn = autofillManager.hasEnabledAutofillServices()
            AppPreferences.setAutofillOn(applicationContext, autofillOn)
        } else {
            AppPreferences.setAutofillOn(applicationContext, false)
        }


        return Result.success()
    }


    companion object {
        private var workerName = "InitAppWorker"
        private var requestCode = 786189

        /**
         * Enqueue a one-time run of the app initialization work.
         *
         * @param context A valid context
         */
        fun schedule(context: Context) {
            // This is not unique work, so each call adds another run of doWork.
            val request = OneTimeWorkRequest.Builder(InitAppWorker::class.java).build()
            WorkManager.getInstance(context).enqueue(request)
        }
    }
}
