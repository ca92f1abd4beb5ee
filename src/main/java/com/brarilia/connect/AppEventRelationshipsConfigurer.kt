package com.brarilia.connect

import api.model.Relationships

/**
 * Adapter class. Applies the relationships of App Events.
 *
 * @param appInstanceId App Instance ID
 * @param userId Current User ID
 * @param deviceId Current Device ID
 */
class AppEventRelationshipsConfigurer(
    private val appInstanceId: String?,
    private val userId: String,
    private val deviceId: String): Function1<Relationships,Unit> {

    override fun invoke(receiver: Relationships) = receiver.let {
        // Only the app instance ID is optional. A null one leaves that relationship unset, while
        // user and device are always set.
        appInstanceId?.let { receiver.setAppInstance(it) }
        receiver.setUser(userId)
        receiver.setDevice(deviceId)
    }
}
