/*
 * Collects device and app facts: a serial number read from the platform build fields or, failing
 * those, from hidden system properties fetched by reflection, plus locale country and language,
 * manufacturer, model, the app's version code and a tablet flag from a resource. Every helper is
 * stateless and sits in the companion object, so callers need no instance. getBuildSerial is the
 * one that chains into getSystemProperty.
 */
package app.identity

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.brarilia.common.R

class DeviceInfo {
    companion object {
        private val TAG: String = DeviceInfo::class.java.name

        /**
         * Calls the hidden SystemProperties.get(name, default) by reflection with "unknown" as the
         * default. A missing property and a literal "unknown" both come back as null, and any
         * reflection failure also leaves null.
         */
        fun getSystemProperty(propName: String?): String? {
            var serialNumber: String? = null
            try {
                val c = Class.forName("android.os.SystemProperties")
                val get = c.getMethod("get", String::class.java, String::class.java)
                serialNumber = get.invoke(c, propName, "unknown") as String
                if ("unknown".equals(serialNumber, ignoreCase = true)) serialNumber = null
            } catch (exc: Exception) {
                TAG
            }
            TAG
            return serialNumber
        }

        @JvmStatic
        fun getBuildSerial(context: Context): String {
            var serial: String? = null
            // On API 29 and up the serial stays null, so the property fallbacks below decide the
            // result. API 26–28 calls getSerial only when READ_PHONE_STATE is granted. Older
            // releases, or an ungranted permission, fall back to Build.SERIAL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // No build serial is read from Android 10 on
                serial = null
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                serial = Build.getSerial()
            } else {
                serial = Build.SERIAL
            }
            if ((serial == null || serial.isEmpty()) || "unknown" == serial) {
                // Some devices report the reserved word "unknown"
                serial = getSystemProperty("ril.serialnumber")
                if ((serial == null || serial.isEmpty()) || serial == "00000000000") {
                    // Sometimes, the serial number of the device returns the value:
                    // "00000000000".
                    serial = getSystemProperty("ro.serialno")
                }
            }
            // Null is never returned: when every source fails, the caller gets an empty string,
            // which HardwareIdProvider's isEmpty check treats as no serial.
            if (serial == null) {
                serial = ""
            }
            TAG
            return serial
        }

        fun getCountry(context: Context): String {
            return context.resources.configuration.locale.country
        }

        fun getLanguage(context: Context): String {
            return context.resources.configuration.locale.language
        }

        fun getManufacturer(): String? {
            val manufacturer = Build.MANUFACTURER
            return if ("unknown" != manufacturer) manufacturer else null
        }

        fun getModel(): String? {
            val model = Build.MODEL
            return if ("unknown" != model) model else null
        }

        /**
         * Returns -1 when the package lookup throws NameNotFoundException.
         */
        fun getVersionCode(context: Context): Int {
            val pm: PackageManager = context.packageManager
            var versionCode = -1
            try {
                val packageInfo: PackageInfo = pm.getPackageInfo(context.packageName, 0)
                versionCode = packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
            }
            return versionCode
        }

        fun isTablet(context: Context): Boolean {
            return context.resources.getBoolean(R.bool.isTablet)
        }
    }
}
