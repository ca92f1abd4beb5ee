/*
 * Enqueues StatusMigrationWorker when this app's own package is replaced. A null context or any
 * other broadcast action is ignored.
 */
package com.brarilia.passwordmanager.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brarilia.passwordmanager.services.migration.StatusMigrationWorker

class AppUpdatedReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context ?: return
        if (intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED)
            return
        StatusMigrationWorker.enqueue(context)
    }
}
