package com.brarilia.connect

import api.model.AppInstanceAttributes
import api.model.DeviceAttributesSerializer
import api.model.Resource
import api.model.UserResourceDescriptor

/**
 * Adapter class. Applies a set of relationships and attributes
 * to build the resource object of a new App Instance.
 *
 * @param user The user resource the App Instance relates to
 * @param device The device resource the App Instance relates to
 */
class AppInstanceDataConfigurer(private val user: UserResourceDescriptor,
                                private val device: DeviceAttributesSerializer) : Function1<Resource<AppInstanceAttributes>,Unit> {

    override fun invoke(receiver: Resource<AppInstanceAttributes>) {
        // Relationships depend on the user and device given here.
        receiver.configureRelationships(AppInstanceRelationshipsConfigurer(user,device))
        // Attributes take no per-call input, so the shared object is passed directly.
        receiver.applyAttributes(AppInstanceAttributesConfigurer)
    }

}
