/*
 * Persists the time of the last licensing check as a long in app preferences, read and written
 * under one key.
 */
package com.brarilia.passwordmanager.licensing

import android.content.Context
import prefs.PrefsUtils

internal object LicensingCheckStore {
    fun getLastCheckTimestamp(context: Context): Long {
        return PrefsUtils.getLong(context, "last_licensing_check_ts")
    }

    fun setLastCheckTimestamp(context: Context, timestamp: Long) {
        PrefsUtils.putLong(context, "last_licensing_check_ts", timestamp)
    }
}
