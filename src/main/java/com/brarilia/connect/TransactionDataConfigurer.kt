package com.brarilia.connect

import api.model.Resource
import api.model.TransactionAttributes

/**
 * Adapter class. Configures the attributes and relationships of a transaction resource.
 *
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
class TransactionDataConfigurer(
    private val appId: String,
    private val orderId: String,
    private val price: String,
    private val currency: String,
    private val runtime: Int,
    private val subscriptionType: String,
    private val subscription: Int,
    private val purchaseType: String,
    private val date: String) : Function1<Resource<TransactionAttributes>,Unit> {

    override fun invoke(receiver: Resource<TransactionAttributes>) {
        // The app ID only feeds the relationships.
        receiver.configureRelationships(TransactionRelationshipsConfigurer(appId))
        // The order must match TransactionAttributesConfigurer's constructor; several are Strings,
        // so swapping two still compiles.
        receiver.applyAttributes(TransactionAttributesConfigurer(orderId,price,currency,runtime,subscriptionType,subscription,purchaseType,date))
    }
}
