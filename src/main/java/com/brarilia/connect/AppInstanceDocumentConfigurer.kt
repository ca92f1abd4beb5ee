package com.brarilia.connect

import api.model.AppInstanceDocument
import api.model.DeviceAttributesSerializer
import api.model.UserResourceDescriptor

/**
 * Adapter class. Configures the data of an App Instance Document with respect to
 * the user and device resources.
 *
 * @param user The user resource the App Instance relates to
 * @param device The device resource the App Instance relates to
 */
class AppInstanceDocumentConfigurer
(private val user: UserResourceDescriptor, private val device: DeviceAttributesSerializer)
    : Function1<AppInstanceDocument, Unit> {

    // A new data configurer is created per call, carrying the user and device given to this
    // adapter's constructor.
    override fun invoke(receiver: AppInstanceDocument) { receiver.configureData(AppInstanceDataConfigurer(user,device)) }

}
