package com.brarilia.connect

import api.model.Relationships

/**
 * Adapter class. Sets the app relationship of a new transaction.
 *
 * @param appId Corresponding app ID
 */
class TransactionRelationshipsConfigurer(private val appId: String) : Function1<Relationships,Unit> {

    override fun invoke(receiver: Relationships) {
        // Uses the caller's app ID, not ConnectClient.appId as App Instances do.
        receiver.setApp(appId)
    }
}
