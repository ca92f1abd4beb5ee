package com.brarilia.connect

import android.content.Context
import android.content.res.Configuration

/**
 * The versionName from the package manager, or null when the package can't be read.
 */
internal fun Context.appVersion(): String? =
    try { packageManager.getPackageInfo(packageName, 0).versionName } catch (e: Exception) { null }

/**
 * "tablet" for a large or bigger screen layout, else "phone".
 */
internal fun Context.getDeviceType(): String =
    if ((resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) "tablet" else "phone"
