/*
 * Syncs in-app purchases through the shared billing client wrapper and hands the results to
 * purchase logging. syncPurchases runs only when the billing library class loads and the wrapper's
 * service is connected, then queries "inapp" purchase history or current purchases. Both queries
 * call flushPurchases when they finish. flushPurchases passes the wrapper's shared purchase and
 * SKU maps to the logging filter.
 */
package app.purchases

import android.content.Context
import androidx.annotation.RestrictTo
import com.facebook.appevents.iap.InAppPurchaseBillingClientWrapper
import com.facebook.appevents.iap.InAppPurchaseLoggerManager
import com.facebook.appevents.iap.InAppPurchaseUtils
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object PurchaseSyncManager {

    @JvmStatic
    fun syncPurchases(context: Context) {
        // Once the crash shield has flagged this object, every later call returns at once.
        if (CrashShieldHandler.isObjectCrashing(PurchaseSyncManager::class.java)) {
            return
        }
        try {
            // Nothing to do unless the billing library is on the classpath
            if (InAppPurchaseUtils.getClass("com.android.billingclient.api.Purchase") == null) {
                return
            }

            val store = InAppPurchaseBillingClientWrapper.getOrCreateInstance(context)
            // Without a wrapper instance or a connected service, the call does nothing and no
            // query is started.
            if (store != null && InAppPurchaseBillingClientWrapper.isServiceConnected.get()) {
                if (InAppPurchaseLoggerManager.eligibleQueryPurchaseHistory()) {
                    store.queryPurchaseHistory("inapp") { flushPurchases() }
                } else {
                    store.queryPurchase("inapp") { flushPurchases() }
                }
            }
        } catch (e: Throwable) {
            // Throwables raised inside the try go to CrashShieldHandler instead of reaching the caller.
            CrashShieldHandler.handleThrowable(e, PurchaseSyncManager::class.java)
        }
    }

    fun flushPurchases() {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return
        }
        try {
            // Report the collected purchases, then forget them
            InAppPurchaseLoggerManager.filterPurchaseLogging(InAppPurchaseBillingClientWrapper.purchaseDetailsMap, InAppPurchaseBillingClientWrapper.skuDetailsMap)
            // The map is cleared only after filtering, so each collected entry is passed on once;
            // skuDetailsMap is kept.
            InAppPurchaseBillingClientWrapper.purchaseDetailsMap.clear()
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, this)
        }
    }
}
