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
            receiver.setHardwareId(hwId)
            receiver.setModel(Build.MODEL)
            receiver.setOs("android")
            receiver.setOsType("mobile")
            receiver.setOsVersion(Build.VERSION.RELEASE)
            receiver.setCountry(currentLocale.country)
            receiver.setBrand(Build.MANUFACTURER)
            receiver.setModel(Build.MODEL)
            receiver.setType(ConnectClient.appContext.getDeviceType())
            receiver.setAgentVersion(ConnectClient.appVersion)
            receiver.setAgentLanguage(currentLocale.language)
        }
}
