package com.brarilia.connect

import api.model.TransactionAttributes

/**
 * Adapter class. Applies the transaction specific attributes of a transaction.
 *
 * @param orderId     Order ID of the purchase
 * @param price       Price of the purchase
 * @param currency    Currency of the price
 * @param runtime     Runtime of a product
 * @param subscriptionType      Subscription type
 * @param subscription          Subscription value
 * @param purchaseType          Purchase type
 * @param date                  Transaction date
 */

class TransactionAttributesConfigurer(
    private val orderId: String,
    private val price: String,
    private val currency: String,
    private val runtime: Int,
    private val subscriptionType: String,
    private val subscription: Int,
    private val purchaseType: String,
    private val date: String) : Function1<TransactionAttributes,Unit> {

    override fun invoke(receiver: TransactionAttributes) {
        // The payment gateway is fixed and cannot be set by the caller.
        receiver.paymentGateway = "GOOG"
        // The other fields are copied as given. Price and date stay strings and are not parsed or
        // checked here.
        receiver.orderId = orderId
        receiver.price = price
        receiver.currency = currency
        receiver.runtime = runtime
        receiver.subscriptionType = subscriptionType
        receiver.subscription = subscription
        receiver.purchaseType = purchaseType
        receiver.transactionDate = date
    }
}
