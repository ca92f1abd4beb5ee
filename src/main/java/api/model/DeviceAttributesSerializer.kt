package api.model

/**
 * Serializer for the DeviceAttributes.
 */
class DeviceAttributesSerializer
    : ResourceDocument<DeviceAttributes>(DeviceAttributes::class.java)
