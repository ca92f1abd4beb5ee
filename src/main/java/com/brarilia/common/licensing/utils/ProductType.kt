package com.brarilia.common.licensing.utils

import java.io.Serializable

/**
 * How a product is sold to the backend ("subscriptions" or "products") and, for subscriptions,
 * for how long.
 */
class ProductType(val purchaseType: String) : Serializable {
    var subscription: SubscriptionType = SubscriptionType(0)
        private set

    fun setSubscriptionType(subscriptionType: SubscriptionType) {
        subscription = subscriptionType
    }
}
