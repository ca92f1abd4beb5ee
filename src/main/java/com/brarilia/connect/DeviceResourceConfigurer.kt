package com.brarilia.connect

import api.model.DeviceAttributesSerializer

/**
 * Adapter class. Configures the data of a new device resource.
 *
 * @param hwId      Current Hardware-ID of the device that runs this App Instance
 */
class DeviceResourceConfigurer(private val hwId: String) : Function1<DeviceAttributesSerializer,Unit> {

    /**
     * The hardware ID is passed on unchanged to the attributes configurer.
     */
    override fun invoke(receiver: DeviceAttributesSerializer) { receiver.configureData(DeviceDataConfigurer(hwId)) }
}
