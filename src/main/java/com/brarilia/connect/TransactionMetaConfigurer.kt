package com.brarilia.connect

import api.model.Meta
import api.model.ThirdPartyDetails

/**
 * Adapter class. Configures the meta data of a transaction with the user email
 * and the third party details of the purchase.
 *
 * @param email User email
 * @param sku Current Product SKU
 * @param token Purchase token
 */
class TransactionMetaConfigurer (
    private val email: String?,
    private val sku: String,
    private val token: String): Function1<Meta, Unit> {

    override fun invoke(receiver: Meta) {
        // A null email leaves the existing email in the meta untouched.
        email?.let { receiver.email = it }
        // The package name comes from the app context, not from the caller.
        receiver.thirdPartyDetails =
            ThirdPartyDetails(ConnectClient.appContext.packageName, sku, token)
    }
}
