package prefs

import android.content.Context
import android.content.pm.PackageManager

object AppInstallChecker {

    /** True when the package is installed on this device. */
    @JvmStatic
    fun isInstalled(packageName: String, context: Context): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
