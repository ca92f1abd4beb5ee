/*
 * Groups the user, device and app instance documents with an optional token.
 */
package api.model

data class AuthResources(
    val user: UserResourceDescriptor,
    val device: DeviceAttributesSerializer,
    val appInstance: AppInstanceDocument,
    val trustedToken: String? = null
)
