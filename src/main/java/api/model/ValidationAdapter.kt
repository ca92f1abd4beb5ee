/*
 * Specializes ResourceArrayDocument for LicenseAttributes, passing its Java class to the base
 * constructor.
 */
package api.model

class ValidationAdapter : ResourceArrayDocument<LicenseAttributes>(LicenseAttributes::class.java)
