package app.purchases

import android.content.Context
import androidx.annotation.RestrictTo
import app.crashguard.CrashGuard

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object PurchaseSyncManager {

    @JvmStatic
    fun syncPurchases(context: Context) {
        if (CrashGuard.isDisabled(PurchaseSyncManager::class.java)) {
            return
        }
        try {
            // Nothing to do unless the billing library is on the classpath
            if (BaseDataHolder.doesClassExist("com.android.billingclient.api.Purchase") == null) {
                return
            }

            val store = SecurityStatusStore.getInstance(context)
            // Syncing is queued only when a store exists and the connected flag is set; otherwise
            // nothing happens.
            if (store != null && SecurityStatusStore.connectedFlag().get()) {
                if (PurchaseLogger.shouldQueueSync()) {
                    store.queueSync("inapp") { flushPurchases() }
                } else {
                    store.queueSyncOnce("inapp") { flushPurchases() }
                }
            }
        } catch (e: Throwable) {
            // Throwables raised inside the try go to CrashGuard instead of reaching the caller.
            CrashGuard.handle(e, PurchaseSyncManager::class.java)
        }
    }

    fun flushPurchases() {
        if (CrashGuard.isDisabled(this)) {
            return
        }
        try {
            // Report the collected purchases, then forget them
            PurchaseLogger.logPurchases(SecurityStatusStore.pendingPurchases(), SecurityStatusStore.pendingDetails())
            // Only purchases are cleared, not details. If logging throws, the clear is skipped and
            // the purchases stay for the next flush.
            SecurityStatusStore.pendingPurchases().clear()
        } catch (e: Throwable) {
            CrashGuard.handle(e, this)
        }
    }
}
