package com.brarilia.connect

import api.model.DeviceAttributes
import api.model.Resource

/**
 * Adapter class. Applies relationships and attributes of a device resource.
 *
 * @param hwId      Current Hardware-ID of the device that runs this App Instance
 */
class DeviceDataConfigurer(private val hwId: String) : Function1<Resource<DeviceAttributes>,Unit> {

    override fun invoke(receiver: Resource<DeviceAttributes>) {
        receiver.configureRelationships(DeviceRelationshipsClearer)
        // Takes the first entry of the configuration's locale list, the primary locale, read again
        // on each call.
        val currentLocale = ConnectClient.appContext.resources.configuration.locales[0]
        receiver.applyAttributes(DeviceAttributesConfigurer(hwId,currentLocale))
    }
}
