/*
 * Carries a user's first name, last name and country, taken from a UserResourceDescriptor where
 * any missing level yields an empty string.
 */
package com.brarilia.passwordmanager.authentication

import api.model.UserResourceDescriptor

data class ProfileMissingFields(
        val firstName: String = "",
        val lastName: String = "",
        val country: String = "") {
    constructor(descriptor: UserResourceDescriptor?) : this(
            descriptor?.data?.attributes?.firstName ?: "",
            descriptor?.data?.attributes?.lastName ?: "",
            descriptor?.data?.attributes?.country ?: ""
    )
}
