package api.model

/**
 * Serializer for the DeviceLocationAttributes.
 */
class DeviceLocationAttributesSerializer
    : ResourceDocument<DeviceLocationAttributes>(DeviceLocationAttributes::class.java)
