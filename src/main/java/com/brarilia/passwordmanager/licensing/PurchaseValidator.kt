/*
 * Reports Google Play subscription purchases to the backend through ConnectClient.
 * validatePurchases needs a stored access token and SKU details already loaded in LicensingRepo.
 * Each purchase is matched to its details by its first SKU and sent by sendPurchaseToOe, which
 * builds the transaction from the purchase JSON, signature, price and subscription type. The
 * outcome is a boolean, and on failure an IabError is posted on the EventBus.
 */
package com.brarilia.passwordmanager.licensing

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.brarilia.common.licensing.models.billing.Purchase2
import com.brarilia.connect.ConnectClient
import com.brarilia.passwordmanager.events.IabError
import com.brarilia.passwordmanager.licensing.LicensingHelper.SubscriptionType
import app.di.AppComponentHolder
import api.model.Result2 as Result
import api.model.TransactionAttributesSerializer
import de.greenrobot.event.EventBus
import timber.log.Timber
import java.math.BigDecimal

object PurchaseValidator {
    /**
     * Converts Play's micro-unit price into a two-decimal amount with half-up rounding; for
     * example, 4,990,000 micros gives 4.99.
     */
    fun getPriceDecimal(details: SkuDetails): BigDecimal {
        return BigDecimal(details.priceAmountMicros.toDouble() / 1000000f).setScale(2, BigDecimal.ROUND_HALF_UP)
    }

    fun sendPurchaseToOe(purchase: Purchase, details: SkuDetails, accessToken: String): Result<TransactionAttributesSerializer> {
        val localPurchaseModel = Purchase2("subs", purchase.originalJson, purchase.signature)
        val subscriptionType = SubscriptionType.fromSkuId(purchase.skus.first())
        // Only SKUs listed in LicensingHelper.skuTypes can be sent; any other SKU throws instead
        // of returning an error result.
        val skuType = LicensingHelper.skuTypes[purchase.skus.first()]
                ?: throw java.lang.RuntimeException("unknown sku = $purchase.sku")
        val result = ConnectClient.createTransactionSync(
                accessToken,
                skuType,
                localPurchaseModel.sku,
                localPurchaseModel.orderId,
                localPurchaseModel.token,
                getPriceDecimal(details).toString(),
                details.priceCurrencyCode,
                subscriptionType.runtimeMonths,
                subscriptionType.subscriptionType,
                1,
                "subscriptions"
        )
        Timber.tag(LicensingTag.getTag()).d("send google purchase to oe %s", result)

        return result
    }

    /**
     * Returns true as soon as any purchase is accepted and ignores the errors of the others.
     * Purchases without matching SKU details are skipped. With no purchases, or none matched, the
     * result is false and PURCHASE_CAN_NOT_BE_VALIDATED is posted. A missing access token returns
     * false without posting anything.
     */
    fun validatePurchases(googlePurchases: Collection<Purchase>): Boolean {
        val accessToken = ConnectClient.getStoredToken()?.accessToken ?: return false
        val licensingRepo = AppComponentHolder.getSessionComponent().licensingRepo

        val errorList = mutableListOf<Result.Error>()
        var hasSuccess = false
        for (purchase in googlePurchases) {
            val skuDetails: Map<String, SkuDetails> = licensingRepo.skuDetailsLiveData.value
                    ?: continue
            val details = skuDetails[purchase.skus.first()] ?: continue
            val result = PurchaseValidator.sendPurchaseToOe(purchase, details, accessToken)
            if (result is Result.Success) {
                hasSuccess = true
                continue
            }
            if (result is Result.Error) {
                errorList.add(result)
            }
        }

        if (hasSuccess) {
            return true
        }

        // Errors are checked in purchase order. The first 21445 posts its own event and returns at
        // once, so PURCHASE_CAN_NOT_BE_VALIDATED is not posted in that case. Every other code is
        // only logged.
        errorList.forEach { error ->
            when(error.code) {
                // purchase is associated to another email
                "21445" -> {
                    EventBus.getDefault().post(IabError.PURCHASE_ASSOCIATED_TO_ANOTHER_EMAIL)
                    return false
                }
                // subscription expired
                "21447" -> {
                    Timber.tag(LicensingTag.getTag()).d("Expired purchase $error")
                }
                // invalid subscription
                "21410" -> {
                    Timber.tag(LicensingTag.getTag()).d("Invalid purchase $error")
                }
                else -> {
                    Timber.tag(LicensingTag.getTag()).d("sendGooglePurchasesToOe - error ${error.code}: $error")
                }
            }
        }

        EventBus.getDefault().post(IabError.PURCHASE_CAN_NOT_BE_VALIDATED)
        return false
    }
}
