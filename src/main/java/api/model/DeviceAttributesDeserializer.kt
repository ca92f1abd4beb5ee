package api.model

/**
 * Deserializer for the DeviceAttributes details.
 */
class DeviceAttributesDeserializer
    : ResourceArrayDocument<DeviceAttributes>(DeviceAttributes::class.java)
