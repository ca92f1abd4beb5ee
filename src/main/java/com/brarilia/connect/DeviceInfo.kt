/*
 * Reports the app version string and a phone or tablet label derived from the smallest screen
 * width.
 */
package com.brarilia.connect

import android.content.Context
import android.content.pm.PackageManager

internal object DeviceInfo {
    fun getAppVersion(appContext: Context): String {
        try {
            val pInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            // For example, versionName "1.2" with versionCode 34 gives "1.2.34".
            return "${pInfo?.versionName}.${pInfo?.versionCode}"
        } catch (nme: PackageManager.NameNotFoundException) {
            // falls back to "unknown" below
        }
        return "unknown"
    }

    fun getDeviceType(appContext: Context): String {
        val sw = appContext.resources.configuration.smallestScreenWidthDp
        // The threshold is in dp: a smallest width of 600 gives "tablet" and 599 gives "phone".
        return if (sw >= 600) "tablet" else "phone"
    }
}
