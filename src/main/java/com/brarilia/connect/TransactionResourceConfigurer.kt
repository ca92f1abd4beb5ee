package com.brarilia.connect

import api.model.TransactionAttributesSerializer

/**
 * Adapter class. Configures meta data and data of a new transaction.
 *
 * @param email Current User Email
 * @param sku Current Product SKU
 * @param token Purchase token
 * @param appId Corresponding app ID
 * @param orderId     Order ID of the purchase
 * @param price       Price of the purchase
 * @param currency    Currency of the price
 * @param runtime     Runtime of a product
 * @param subscriptionType      Subscription type
 * @param subscription          Subscription value
 * @param purchaseType          Purchase type
 * @param date                  Transaction date
 */
class TransactionResourceConfigurer(
    private val email: String?,
    private val sku: String,
    private val token: String,
    private val appId: String,
    private val orderId: String,
    private val price: String,
    private val currency: String,
    private val runtime: Int,
    private val subscriptionType: String,
    private val subscription: Int,
    private val purchaseType: String,
    private val date: String) : Function1<TransactionAttributesSerializer,Unit> {

    override fun invoke(receiver: TransactionAttributesSerializer) {
        // The inputs are split: email, SKU and token go to the meta section, everything else to
        // the data section.
        receiver.configureMeta(TransactionMetaConfigurer(email, sku, token))
        // Only the email may be null; all other values are required.
        receiver.configureData(TransactionDataConfigurer(appId,orderId,price,currency,runtime,subscriptionType,subscription,purchaseType,date))
    }
}
