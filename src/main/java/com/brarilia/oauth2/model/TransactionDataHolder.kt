/*
 * Immutable record of one purchase: order, price and currency, subscription terms, app and
 * package, SKU and token.
 */
package com.brarilia.oauth2.model

import com.brarilia.common.GSONModel

/**
 * As a data class it gets value equality, hashCode, copy and componentN over all eleven
 * constructor properties; price stays a string.
 */
data class TransactionDataHolder(val orderId: String,
                                 val price: String,
                                 val currency: String,
                                 val runtime: Int,
                                 val subscriptionType: String,
                                 val subscription: Int,
                                 val purchaseType: String,
                                 val appAcronym: String,
                                 val packageName: String,
                                 val purchaseSkuId: String,
                                 val token: String) : GSONModel
