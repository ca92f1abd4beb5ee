/*
 * Remembers, per permission, whether the user chose not to be asked again, and opens the system
 * app-details settings page. handleResult reads the arrays from a permission request callback and
 * either runs the granted action or records the do-not-ask-again flag. isDoNotAskAgain combines
 * that stored flag with shouldShowRequestPermissionRationale. The preferences come from
 * PManagerApplication.instance when the object first initializes, so it must not be touched before
 * Application.onCreate has set instance.
 */
package com.brarilia.passwordmanager

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

@TargetApi(android.os.Build.VERSION_CODES.M)
object PermissionHelper {

    private val preferences = PManagerApplication.instance
        .getSharedPreferences("com.brarilia.passwordmanager.PermissionsPrefs", Context.MODE_PRIVATE)

    fun openAppSettings(activity: Activity) {
        val appSettingsIntent = Intent()
        appSettingsIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // Builds a "package:<name>" URI so the settings page opens on this app's own details.
        appSettingsIntent.data = Uri.fromParts("package", activity.packageName, null)
        activity.startActivity(appSettingsIntent)
    }

    fun handleResult(activity: Activity,
                     ifGrantedAction: () -> Unit,
                     permissionName: String, permissions: Array<String>, grantResults: IntArray) {

        // permissions and grantResults are parallel arrays, so the same index i selects a
        // permission and its result.
        for (i in permissions.indices) {
            if (permissions[i] == permissionName) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // A denial where no rationale should be shown records the flag and stops
                    // scanning. A denial that still allows a rationale changes nothing.
                    if (!activity.shouldShowRequestPermissionRationale(permissionName)) {
                        setDoNotAskAgain(permissionName, true)
                        break
                    }
                }
                else {
                    // Runs once for each matching entry, so a permission listed twice runs the
                    // action twice.
                    ifGrantedAction()
                }
            }
        }

    }

    fun setDoNotAskAgain(permissionName: String, value: Boolean) {
        // The key is "doNotAskAgain_" plus the permission name, for example
        // "doNotAskAgain_android.permission.CAMERA". apply() writes asynchronously.
        preferences.edit().putBoolean("doNotAskAgain_$permissionName", value).apply()
    }

    fun isDoNotAskAgain(activity: Activity, permissionName: String): Boolean {
        // If a rationale can be shown, the user can still be asked, so any stored flag is reset to
        // false and false is returned. Otherwise the stored flag is returned, or false when none
        // was ever saved.
        return if (activity.shouldShowRequestPermissionRationale(permissionName)) {
            if (preferences.contains("doNotAskAgain_$permissionName")) {
                setDoNotAskAgain(permissionName, false)
            }
            false
        }
        else {
            preferences.getBoolean("doNotAskAgain_$permissionName", false)
        }
    }
}
