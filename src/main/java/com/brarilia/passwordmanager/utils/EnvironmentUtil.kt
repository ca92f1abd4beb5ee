/*
 * Checks of the device environment: usage-access permission through AppOpsManager, and network
 * availability through AppUtils.
 */
package com.brarilia.passwordmanager.utils

import android.app.AppOpsManager
import android.content.Context
import android.os.Process

object EnvironmentUtil {

    /** True when the user granted this app usage access (Settings > Usage access). */
    @JvmStatic
    fun hasUsageStatsPermission(context: Context): Boolean {
        val appOps = context.getSystemService(AppOpsManager::class.java) ?: return false
        // Only MODE_ALLOWED counts. MODE_DEFAULT, reported when the user never chose, also reads
        // as not granted.
        return appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) ==
            AppOpsManager.MODE_ALLOWED
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean = AppUtils.isNetworkAvailable()
}
