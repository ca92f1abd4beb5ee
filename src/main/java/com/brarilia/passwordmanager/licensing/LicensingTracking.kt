/*
 * Logs three steps of the Get Pro upsell to analytics: the Get Pro click with its source, the buy
 * click and the completed purchase. Every event carries the upsell A/B variant from remote config.
 * The buy and purchase events also carry the subscription runtime as "yearly" or "monthly". A
 * purchase additionally records session info that marks the license type as paid.
 */
package com.brarilia.passwordmanager.licensing

import analytics.EventData
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.RemoteConfigManager
import com.brarilia.passwordmanager.licensing.LicensingHelper.SubscriptionType.MONTHLY
import com.brarilia.passwordmanager.licensing.LicensingHelper.SubscriptionType.YEARLY
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.tracking.logEvent

object LicensingTracking {
    private val TAG = this::class.java.simpleName
    private val getProClickedEvent = EventData("GetProClicked")
    private val getProBuyClickedEvent = EventData("GetProBuyClicked")
    private val getProPurchasedEvent = EventData("GetProPurchased")

    /**
     * Read on each call, so every event reflects the remote config value at the moment it is
     * logged. The key is the same in both branches and only the value differs.
     */
    private fun getUpsellAbTestVariant() = if (RemoteConfigManager.getInstance().shouldShowNewProLanding()) {
        "abMobileUpsellPwm" to "test"
    } else {
        "abMobileUpsellPwm" to "control"
    }

    fun trackBuyClicked(subscriptionType: LicensingHelper.SubscriptionType) {
        val runtime = when (subscriptionType) {
            YEARLY -> "yearly"
            MONTHLY -> "monthly"
        }
        logEvent(getProBuyClickedEvent, mapOf("runtime" to runtime, getUpsellAbTestVariant()))
    }

    fun trackGetProClicked(source: String) {
        logEvent(getProClickedEvent, mapOf("source" to source, getUpsellAbTestVariant()))
    }

    fun trackPurchased(subscriptionType: LicensingHelper.SubscriptionType) {
        Tracking.trackSessionInfo(
            PManagerApplication.instance,
            true,
            LicenseType.PAID
        )
        val runtime = when (subscriptionType) {
            YEARLY -> "yearly"
            MONTHLY -> "monthly"
        }
        logEvent(getProPurchasedEvent, mapOf("runtime" to runtime, getUpsellAbTestVariant()))
    }

    enum class LicenseType constructor(value: String) {
        FREE("free"),
        PAID("paid"),
        EVAL("eval");

        val value: String = value

    }
}
