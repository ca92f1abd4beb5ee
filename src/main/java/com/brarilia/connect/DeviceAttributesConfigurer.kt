package com.brarilia.connect

import android.os.Build
import api.model.DeviceAttributes
import java.util.Locale

/**
 * Adapter class. Sets the attributes of a device resource
 * from the build information and the given locale.
 *
 * @param hwId      Current Hardware-ID of the device that runs this App Instance
 * @param currentLocale Current System Locale.
 */
class DeviceAttributesConfigurer(private val hwId: String, private val currentLocale: Locale)
    : Function1<DeviceAttributes,Unit> {

    override fun invoke(receiver: DeviceAttributes) {
            // Country and language both come from the one locale passed in. The os and osType
            // values are fixed; model, brand and OS version come from Build.
            receiver.hardwareId = hwId
            receiver.model = Build.MODEL
            receiver.os = "android"
            receiver.osType = "mobile"
            receiver.osVersion = Build.VERSION.RELEASE
            receiver.country = currentLocale.country
            receiver.brand = Build.MANUFACTURER
            receiver.model = Build.MODEL
            receiver.type = ConnectClient.appContext.getDeviceType()
            receiver.agentVersion = ConnectClient.appVersion
            receiver.agentLanguage = currentLocale.language
        }
}
