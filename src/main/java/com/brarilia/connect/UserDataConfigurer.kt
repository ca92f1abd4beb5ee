package com.brarilia.connect

import api.model.Resource
import api.model.UserAttributes

/**
 * Adapter class. Applies the relationships and attributes of a user resource.
 *
 * @param emailAddress Current User Email
 * @param pwd Current User Password
 * @param userFirstName Current User First Name
 * @param userLastName Current User Lastname
 * @param userCountry Current User Country
 */
class UserDataConfigurer(private val emailAddress: String?,
                         private val pwd: String?,
                         private val userFirstName: String?,
                         private val userLastName: String?,
                         private val userCountry: String?) : Function1<Resource<UserAttributes>,Unit> {

    override fun invoke(receiver: Resource<UserAttributes>) {
        // Uses the same partner relationship call as device resources.
        receiver.configureRelationships(UserRelationshipsClearer)
        // All five values may be null; each null one leaves its attribute unset.
        receiver.applyAttributes(UserAttributesConfigurer(emailAddress,pwd,userFirstName,userLastName,userCountry))
    }
}
