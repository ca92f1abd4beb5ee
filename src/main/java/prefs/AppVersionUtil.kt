package prefs

import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat

/**
 * App version and device facts sent to the backends.
 */
object AppVersionUtil {

    @JvmStatic
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    @JvmStatic
    fun getApplicationVersion(context: Context): String = getVersionName(context)

    @JvmStatic
    fun getVersionNo(context: Context): String =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toString()

    @JvmStatic
    fun getLanguageCode(context: Context): String = context.resources.configuration.locale.language

    @JvmStatic
    fun getManufacturer(): String? = Build.MANUFACTURER

    @JvmStatic
    fun getModel(): String? = Build.MODEL

    @JvmStatic
    fun getOsVersion(): String = Build.VERSION.RELEASE

    @JvmStatic
    fun getOperatingSystemVersion(): String = getOsVersion()

    /**
     * Apps cannot read the IMEI or the phone number since Android 10, so both are null and the
     * device is identified by a hashed uid.
     */
    @JvmStatic
    fun getImei(context: Context): String? = null

    @JvmStatic
    fun getPhoneNumber(context: Context): String? = null

    @JvmStatic
    fun isHashUid(context: Context): Boolean = getImei(context) == null
}
