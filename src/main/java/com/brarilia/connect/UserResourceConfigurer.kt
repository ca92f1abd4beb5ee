package com.brarilia.connect

import api.model.UserResourceDescriptor

/**
 * Adapter class. Loads user attributes (email, password, first name, last name, country)
 * and meta data to build the user resource specification.
 *
 * @param userCheckUstc checkUstc flag; the meta data is only set when this is not null
 * @param emailAddress Current User Email
 * @param pwd Current User Password
 * @param userFirstName Current User First Name
 * @param userLastName Current User Lastname
 * @param userCountry Current User Country
 * @param userCheckUstcSync checkUstc synchronous flag
 */
class UserResourceConfigurer(
    private val userCheckUstc: Boolean?,
    private val emailAddress: String?,
    private val pwd: String?,
    private val userFirstName: String?,
    private val userLastName: String?,
    private val userCountry: String?,
    private val userCheckUstcSync: Boolean?)
    : Function1<UserResourceDescriptor,Unit> {

    override fun invoke(receiver: UserResourceDescriptor) {
        // Data is always configured; null fields are skipped further down.
        receiver.configureData(UserDataConfigurer(emailAddress,pwd,userFirstName,userLastName,userCountry))

        // Meta is set only when checkUstc is non-null. The synchronous flag alone never triggers
        // it and is passed on even if null.
        userCheckUstc?.let {
            receiver.configureMeta(UserMetaConfigurer(it,userCheckUstcSync))
        }
    }

}
