/*
 * Backs the Pro purchase screen with the session's LicensingRepo. It exposes the SKU details and
 * whether the current licenses grant Pro benefits. It also starts the purchase for the selected
 * subscription type, which defaults to yearly.
 */
package com.brarilia.passwordmanager.licensing

import android.app.Activity
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.brarilia.common.licensing.models.restful.License
import com.brarilia.passwordmanager.licensing.LicensingHelper.SubscriptionType
import com.brarilia.passwordmanager.licensing.LicensingHelper.SubscriptionType.YEARLY
import com.brarilia.passwordmanager.tracking.FirebaseEventLogger
import app.di.AppComponentHolder

class LicensingViewModel : ViewModel() {
    var subscriptionType: SubscriptionType = YEARLY
    private val licensingRepo = AppComponentHolder.getSessionComponent().licensingRepo
    val skuDetailsLiveData = licensingRepo.skuDetailsLiveData
    val benefits = Transformations.map(licensingRepo.licensesLiveData) { licenses: List<License>? ->
        LicensingHelper.hasProBenefits(licenses)
    }

    /**
     * If the SKU details are not loaded yet or lack the selected SKU, no purchase flow starts, but
     * the buy click is still logged to both trackers.
     */
    fun startPurchase(activity: Activity) {
        val skuDetails = skuDetailsLiveData.value?.get(subscriptionType.skuId)
        if (skuDetails != null) {
            licensingRepo.launchPurchaseFlow(activity, skuDetails)
        }
        LicensingTracking.trackBuyClicked(subscriptionType)
        FirebaseEventLogger.logGetProBuyClicked(activity)
    }
}
