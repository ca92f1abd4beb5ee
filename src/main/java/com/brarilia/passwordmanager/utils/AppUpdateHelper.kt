package com.brarilia.passwordmanager.utils

import android.content.Context
import com.brarilia.passwordmanager.AppPreferences
import com.brarilia.passwordmanager.BuildConfig
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.backend.models.Versions
import com.brarilia.passwordmanager.notifications.NotificationHelper
import com.brarilia.passwordmanager.services.CheckUpdatesWorker
import java.util.concurrent.TimeUnit

/**
 * Compares this build's version with the required and recommended versions the update check
 * stored.
 */
object AppUpdateHelper {
    private val NOTIFY_INTERVAL_MS = TimeUnit.DAYS.toMillis(1)

    /**
     * True when this build's version code is below the stored required version (a version code,
     * as UpdateActivity reads it).
     */
    fun isUpdateRequired(context: Context): Boolean =
        isOlderThan(AppPreferences.getVersions(context).required)

    fun checkForUpdates() {
        CheckUpdatesWorker.schedulePeriodicUpdateCheck(PManagerApplication.instance)
    }

    /**
     * Shows the update notification when this build is older than the recommended version, at most
     * once a day.
     */
    fun notifyIfUpdateAvailable(context: Context, versions: Versions?) {
        if (versions == null || !isOlderThan(versions.recommended)) return
        val now = System.currentTimeMillis()
        if (now - AppPreferences.getUpdateNotificationDate(context) < NOTIFY_INTERVAL_MS) return
        AppPreferences.setUpdateNotificationDate(context, now)
        NotificationHelper(context).showGenericNotification(
            R.string.update_notification_default_title,
            R.string.update_notification_default_message
        )
    }

    /**
     * A missing or non-numeric version code is never newer.
     */
    private fun isOlderThan(versionCode: String?): Boolean =
        BuildConfig.VERSION_CODE < (versionCode?.toIntOrNull() ?: 0)
}
