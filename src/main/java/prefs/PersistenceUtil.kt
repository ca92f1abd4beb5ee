/*
 * Reads and writes string values in one private SharedPreferences file, fetched from the given
 * Context on each call. Writes go through Editor.apply, so they are queued rather than committed
 * before the method returns.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences

object PersistenceUtil {

    private const val PERSISTENCE_SHARED_NAME = "com.brarilia.common.utils.PersistenceSharedPreferencesUtil"

    fun getString(context: Context, key: String) = getString(context, key, "")

    /**
     * The elvis fallback keeps the result non-null even if the platform call returns null.
     */
    fun getString(context: Context, key: String, defValue: String) = getSharedPreferences(context).getString(key, defValue) ?: defValue

    fun putString(context: Context, key: String, value: String) = getEditor(context).putString(key, value).applyChanges()

    private fun getEditor(context: Context): SharedPreferences.Editor = getSharedPreferences(context).edit()

    private fun getSharedPreferences(context: Context): SharedPreferences = context.getSharedPreferences(PERSISTENCE_SHARED_NAME, Context.MODE_PRIVATE)

    private fun SharedPreferences.Editor.applyChanges() = apply()
}
