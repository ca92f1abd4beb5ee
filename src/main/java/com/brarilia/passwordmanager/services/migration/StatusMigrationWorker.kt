/*
 * Checks in the background whether an account still needs migrating and, if so, prompts for the
 * master password. doWork exits early when hasAccountName is false or migration is already marked
 * complete. Otherwise it updates the lock state, fetches the current status and shows the
 * notification unless the status is MIGRATION_COMPLETED. Every return reports success, so no run
 * asks WorkManager to retry.
 */
package com.brarilia.passwordmanager.services.migration

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.brarilia.passwordmanager.notifications.NotificationHelper
import com.brarilia.passwordmanager.utils.LockUtils
import com.brarilia.passwordmanager.utils.migration.MigrationStatus
import com.brarilia.passwordmanager.utils.migration.MigrationUtils

class StatusMigrationWorker(
  context: Context,
  workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

  override suspend fun doWork(): Result {
    val context = applicationContext
    if (!MigrationUtils.hasAccountName()) {
      return Result.success()
    }
    if (MigrationUtils.isMigrationCompleted(context)) {
      return Result.success()
    }
    LockUtils.updateLockState()
    val status = MigrationUtils.fetchMigrationStatus(context)
    if (status == MigrationStatus.MIGRATION_COMPLETED) {
      return Result.success()
    }
    val notHelper = NotificationHelper(context)
    notHelper.showEnterMasterPasswordNotification()
    return Result.success()
  }

  companion object {
    fun enqueue(context: Context) {
      val work = OneTimeWorkRequestBuilder<StatusMigrationWorker>()
        .addTag("StatusMigrationWorker")
        .build()
      // Unique work named StatusMigrationWorker: with REPLACE, enqueueing while an earlier request
      // is unfinished cancels that request and runs the new one.
      WorkManager.getInstance(context)
        .enqueueUniqueWork(
          "StatusMigrationWorker",
          ExistingWorkPolicy.REPLACE,
          work
        )
    }
  }
}
