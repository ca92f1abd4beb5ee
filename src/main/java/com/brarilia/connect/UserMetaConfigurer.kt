package com.brarilia.connect

import api.model.Meta

/**
 * Adapter class. Sets the checkUstc flag and the checkUstc synchronous flag
 * in the meta data of a user resource.
 */
class UserMetaConfigurer(
    private val userCheckUstc: Boolean,
    private val userCheckUstcSync: Boolean?) : Function1<Meta,Unit> {

    override fun invoke(receiver: Meta) {
        receiver.checkUstc = userCheckUstc
        // A null synchronous flag is written as null, replacing any earlier value.
        receiver.checkUstcSynchronous = userCheckUstcSync
    }
}
