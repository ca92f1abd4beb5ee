/*
 * Thin wrappers over the app's default SharedPreferences, which each call looks up again from the
 * context. getString returns defValue for a missing key and never null, and putString writes
 * asynchronously through apply().
 */
package app.identity

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * Accessing Application preferences
 */
object PrefsHelper {
    private const val DEFAULT_VALUE = ""

    fun getPrefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun edit(context: Context): SharedPreferences.Editor = getPrefs(context).edit()

    fun getString(context: Context, key: String, defValue: String = DEFAULT_VALUE): String =
        getPrefs(context).getString(key, defValue) ?: DEFAULT_VALUE

    fun putString(context: Context, key: String, value: String) = edit(context).putString(key, value).apply()
}
