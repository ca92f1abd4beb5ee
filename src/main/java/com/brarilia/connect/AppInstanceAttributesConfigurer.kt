package com.brarilia.connect

import api.model.AppInstanceAttributes

/**
 * Adapter class. Sets the attributes of an App Instance to an active state
 * and sets the current app version of this App Instance.
 */
object AppInstanceAttributesConfigurer : Function1<AppInstanceAttributes,Unit> {

    override fun invoke(receiver: AppInstanceAttributes) {
        // Every App Instance built here is marked active.
        receiver.state = "active"
        receiver.appVersion = ConnectClient.appVersion
    }
}
