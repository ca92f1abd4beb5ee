package com.brarilia.connect

import api.model.UserAttributes

/**
 * Adapter class. User Attribute Configuration. Applies respective user attributes of
 * a given user resource.
 *
 * @param emailAddress Current User Email
 * @param pwd Current User Password
 * @param userFirstName Current User First Name
 * @param userLastName Current User Lastname
 * @param userCountry Current User Country
 */
class UserAttributesConfigurer(private val emailAddress: String?,
                               private val pwd: String?,
                               private val userFirstName: String?,
                               private val userLastName: String?,
                               private val userCountry: String?) : Function1<UserAttributes,Unit> {

    override fun invoke(receiver: UserAttributes) {
        // The language is always English, independent of the device locale.
        receiver.language = "en"
        emailAddress?.let { receiver.email = it }
        pwd?.let { receiver.password = it }
        userFirstName?.let { receiver.firstName = it }
        userLastName?.let { receiver.lastName = it }
        userCountry?.let { receiver.country = it }
        // The consent timestamp is the time of this call. It is always set, even when every
        // optional field is null.
        receiver.gdprConsent = ConnectClient.formatUtcTimestamp(System.currentTimeMillis())
    }
}
