/*
 * Holds a user profile mapped from an API resource descriptor. fromResource copies the attribute
 * fields and returns null when the data or attributes are absent.
 */
package user

import api.model.UserResourceDescriptor

internal data class User(
        val email: String?,
        val crmId: String?,
        val firstName: String?,
        val lastName: String?,
        val profilePicUrl: String?,
        val gdprConfirmed: Boolean) {
    companion object {
        fun fromResource(resource: UserResourceDescriptor): User? {
            resource.data?.attributes?.let {
                // gdprConfirmed is true only when gdprConfirm is non-null and non-empty. The
                // profile picture comes from the small URL.
                return User(
                        email = it.email,
                        crmId = it.crmId,
                        firstName = it.firstName,
                        lastName = it.lastName,
                        profilePicUrl = it.profilePicSmallUrl,
                        gdprConfirmed = !it.gdprConfirm.isNullOrEmpty())
            }
            // Reached when resource.data or its attributes is null.
            return null
        }
    }
}
