package com.brarilia.connect

import api.model.Relationships

/**
 * Adapter class. Sets the partner relationship of a device resource.
 */
object DeviceRelationshipsClearer : Function1<Relationships, Unit> {
    /**
     * Calls setPartner with no arguments, the same call used for users.
     */
    override fun invoke(receiver: Relationships) = receiver.setPartner()
}
