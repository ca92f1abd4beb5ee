package com.brarilia.connect

import api.model.Relationships

/**
 * Adapter class. Sets the partner relationship of a user resource.
 */
object UserRelationshipsClearer : Function1<Relationships,Unit> {
    /**
     * Calls setPartner with no arguments, as DeviceRelationshipsClearer does.
     */
    override fun invoke(receiver: Relationships) = receiver.setPartner()
}
