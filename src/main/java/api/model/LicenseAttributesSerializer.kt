package api.model

/**
 * Serializer for the LicenseAttributes.
 */
class LicenseAttributesSerializer
    : ResourceDocument<LicenseAttributes>(LicenseAttributes::class.java)
