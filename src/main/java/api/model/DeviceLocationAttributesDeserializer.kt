package api.model

/**
 * Deserializer for the DeviceLocationAttributes details.
 */
class DeviceLocationAttributesDeserializer
    : ResourceArrayDocument<DeviceLocationAttributes>(DeviceLocationAttributes::class.java)
