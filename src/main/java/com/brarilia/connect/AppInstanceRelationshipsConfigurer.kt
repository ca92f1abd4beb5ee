package com.brarilia.connect

import api.model.DeviceAttributesSerializer
import api.model.Relationships
import api.model.UserResourceDescriptor

/**
 * Adapter class. Sets the relationships of an App Instance
 * with respect to user, device and app.
 *
 * @param user The user resource the App Instance relates to
 * @param device The device resource the App Instance relates to
 */
class AppInstanceRelationshipsConfigurer(private val user: UserResourceDescriptor,
                                         private val device: DeviceAttributesSerializer) : Function1<Relationships,Unit> {

    override fun invoke(receiver: Relationships) {
        // A missing user or device ID leaves that relationship untouched; the app ID is always
        // set.
        user.data?.id?.let { receiver.setUser(it) }
        device.data?.id?.let { receiver.setDevice(it) }
        receiver.setApp(ConnectClient.appId)
    }
}
