/*
 * Keeps Google Play Billing subscriptions and the server-side licenses in step, and exposes SKU
 * details and licenses as LiveData. On construction it posts the stored licenses on an IO
 * coroutine, then builds the billing client and connects. A successful setup queries SKU details
 * and, when a check is due, the owned subscriptions. Purchases from the purchase flow or from that
 * query go through processPurchasesAsync, which filters and acknowledges them, then hands those
 * without a matching server license to PurchaseValidator and re-fetches licenses. Disconnects are
 * retried with growing delays through RetryPolicies, and an AccountChangedEvent clears licenses
 * and rebuilds the client.
 */
package com.brarilia.passwordmanager.licensing

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.brarilia.common.licensing.models.restful.License
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.backend.PMRequestHandler
import com.brarilia.passwordmanager.events.IabError
import events.AccountChangedEvent
import app.di.AppComponentHolder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import licensing.LicensesListener
import de.greenrobot.event.EventBus
import app.security2.SettingsStore

class LicensingRepo : BillingClientStateListener, PurchasesUpdatedListener {
    /**
     * Assigned only in rebuildBillingClient, which first runs after the stored licenses are
     * loaded; touching it earlier (a purchase flow or query) throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient

    /**
     * Keyed by SKU id; posted only after an OK SKU query that returned at least one entry.
     */
    val skuDetailsLiveData = MutableLiveData<Map<String, SkuDetails>>()
    /**
     * Posted from storage at start-up and from each server fetch, and set to null when licenses
     * are cleared, so observers must accept null.
     */
    val licensesLiveData = MutableLiveData<List<License>>()


    init {
        // Awaiting the load keeps the order: stored licenses are posted before the billing client
        // exists and can trigger any purchase processing.
        GlobalScope.launch(Dispatchers.IO) {
            loadLocalLicensesAsync().await()
            rebuildBillingClient()
        }

        // Registration lets EventBus deliver AccountChangedEvent to onEvent below.
        EventBus.getDefault().register(this)
    }

    /**
     * Google Play Billing related callbacks
     */
    private fun connectIfNeeded(): Boolean {
        // Returns true when a new connection attempt was started and false when the client was
        // already ready; the outcome arrives in onBillingSetupFinished.
        if (!billingClient.isReady) {
            billingClient.startConnection(this)
            return true
        }
        return false
    }

    /**
     * connection listener
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                LicensingTag.getTag()
                // Resetting here makes the next disconnection wait from the first step again, 2^1
                // × 500 = 1000 ms.
                RetryPolicies.resetRetryCounter()
                querySkuDetails()
                // Runs after querySkuDetails is issued; both calls are asynchronous and report
                // through their own callbacks.
                refreshSubscriptionsIfNeeded()
            }

            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                LicensingTag.getTag()
                billingResult.debugMessage
            }

            else -> {
                LicensingTag.getTag()
                billingResult.debugMessage
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        LicensingTag.getTag()
        // Each disconnection schedules one delayed reconnect; once the retry limit is reached no
        // further attempts are made until a successful setup resets the counter.
        RetryPolicies.connectionRetryPolicy {
            connectIfNeeded()
        }
    }

    /**
     * purchases
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                // Only reconnects; any purchases passed with this code are not processed.
                connectIfNeeded()
            }
            BillingClient.BillingResponseCode.OK -> {
                purchases?.let {
                    // Converting to a set drops duplicate Purchase entries before processing.
                    processPurchasesAsync(it.toSet())
                }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                LicensingTag.getTag()
                billingResult.debugMessage
                // The owned item is picked up by re-querying subscriptions, which feeds the same
                // processPurchasesAsync path.
                queryPurchasedSubscriptions()
            }

            else -> {
                LicensingTag.getTag()
                billingResult.debugMessage
            }
        }
    }

    /**
     * Premium fetching
     */
    fun processPurchasesAsync(purchasesResult: Set<Purchase>) {
        // A fresh scope per call is tied to no lifecycle, and SupervisorJob keeps one failing
        // child from cancelling others.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            LicensingTag.getTag()
            val validPurchases = hashSetOf<Purchase>()
            LicensingTag.getTag()
            "processPurchasesAsync newBatch content $purchasesResult"

            // Only PURCHASED entries that LicensingHelper accepts are kept; PENDING ones post an
            // IabError event, and any other state is ignored.
            purchasesResult.forEach { purchase ->
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (LicensingHelper.isPurchaseValid(purchase)) {
                        validPurchases.add(purchase)
                        LicensingTag.getTag()
                        "processPurchasesAsync: purchase found @google - sku = ${purchase.skus
                                .first()} / orderId = ${purchase.orderId}"
                    }
                } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                    EventBus.getDefault().post(
                        IabError.PURCHASE_PENDING
                    )
                    LicensingTag.getTag()
                    "Received a pending purchase of SKU: ${purchase.skus
                            .first()}"
                }
            }

            val purchasesToBeSaved = hashSetOf<Purchase>()
            // ack all new purchases
            validPurchases.forEach { purchase ->
                val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

                // The listener runs when Play answers; a failed acknowledgement is only logged.
                billingClient.acknowledgePurchase(params) {
                    if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                        purchasesToBeSaved.add(purchase)
                    } else {
                        LicensingTag.getTag()
                        "Unable to ack purchase - Error ${it.responseCode}: ${it.debugMessage}"
                    }
                }
            }

            // send the new purchases to server
            saveNewPurchases(validPurchases)
        }
    }

    private fun saveNewPurchases(purchases: Collection<Purchase>) {
        LicensingTag.getTag()
        // Uses whatever licenses the server request has produced by the time it returns; null
        // means every purchase counts as not yet backed up.
        val localLincenses = fetchLicensesFromServer()

        // skip purchases that have been already backed up
        val remainingPurchases = purchases.filter { googlePurchase ->
            localLincenses?.find { license ->
                license.productId == LicensingHelper.skuTypes[googlePurchase.skus.first()]
            } == null
        }

        if (remainingPurchases.isNotEmpty()) {
            val validated = PurchaseValidator.validatePurchases(remainingPurchases)
            // Licenses are fetched again only after a positive validation, so LiveData and storage
            // pick up the newly created license.
            if (validated) {
                fetchLicensesFromServer()
            }
        }
    }

    /**
     * The outcome of the flow is delivered to onPurchasesUpdated, not returned here.
     */
    fun launchPurchaseFlow(activity: Activity, skuDetails: SkuDetails) {
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()

        // Launch the purchase flow
        billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    fun queryPurchasedSubscriptions() {
        // Filled inside onSubsPurchasesResult with the purchases Play returns.
        val purchasesResult = hashSetOf<Purchase>()

        LicensingTag.getTag()
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, purchases ->
            onSubsPurchasesResult(purchasesResult, billingResult, purchases)
        }
    }

    fun refreshSubscriptionsIfNeeded() {
        // LicensingHelper decides whether a check is due; onEvent resets the stored last-check
        // timestamp to 0.
        if (LicensingHelper.isLicensingCheckNeeded) {
            queryPurchasedSubscriptions()
        }
    }

    /**
     * SKU details
     */
    fun querySkuDetails() {
        // Only subscription SKUs are queried, using the keys of LicensingHelper.skuTypes as the
        // SKU ids.
        val skuType = BillingClient.SkuType.SUBS
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(LicensingHelper.skuTypes.keys.toList())
            .setType(skuType)
            .build()

        LicensingTag.getTag()
        "querySkuDetailsAsync for $skuType"
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            onSkuDetailsResult(
                billingResult, skuDetailsList
            )
        }
    }

    private fun rebuildBillingClient() {
        // Built on the application instance rather than an Activity; enablePendingPurchases is
        // required for the library to report PENDING purchases.
        billingClient = BillingClient.newBuilder(PManagerApplication.instance)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        connectIfNeeded()
    }

    fun clearLocalLicensesAsync() {
        // Storage and LiveData are both set to null, not to an empty list.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            SettingsStore.setLicenses(null)
            licensesLiveData.postValue(null)
        }
    }

    private fun loadLocalLicensesAsync(): Deferred<Unit> {
        return CoroutineScope(SupervisorJob() + Dispatchers.IO).async {
            val localLicenses = SettingsStore.getLicenses()
            // An empty stored list is not posted, so the LiveData stays unset rather than empty.
            if (localLicenses != null && localLicenses.isNotEmpty()) {
                licensesLiveData.postValue(localLicenses)
            }
        }
    }

    fun fetchLicensesFromServer(): Collection<License>? {
        LicensingTag.getTag()
        // Without a current account email no request is made and null is returned.
        val guid = AppComponentHolder.getAppComponent().dataRepo.currentEmail()
            ?: return null

        var fetchedLicenses: Collection<License>? = null

        // On success the licenses are persisted and posted; on error an IabError is posted and the
        // returned value stays null.
        val userStateCallback = object : LicensesListener {
            override fun onLicenses(licenses: List<License>?) {
                fetchedLicenses = licenses

                SettingsStore.setLicenses(licenses)
                licensesLiveData.postValue(licenses)

                LicensingTag.getTag()
                "new licenses added to live data: ${licenses?.size} " +
                        "/ isPro = ${LicensingHelper.hasProBenefits(licenses)}"
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                EventBus.getDefault().post(
                    IabError.ERROR_RETRIEVING_PURCHASE_FROM_PWM_SERVER
                )
                LicensingTag.getTag()
                "Error retrieving licenses from PWM: error code = $errorCode, $errorMessage"
            }
        }

        PMRequestHandler.requestLicense(
            PManagerApplication.instance, guid, callback = userStateCallback
        )

        // Holds a value only if the listener was invoked before requestLicense returned; otherwise
        // it is null.
        return fetchedLicenses
    }

    /**
     * Events
     */
    fun onEvent(event: AccountChangedEvent) {
        // Clearing runs on its own coroutine, so it may finish after the new client starts
        // connecting.
        clearLocalLicensesAsync()
        rebuildBillingClient()

        // A zero timestamp replaces the stored time of the last licensing check.
        LicensingCheckStore
            .setLastCheckTimestamp(PManagerApplication.instance, 0L)
    }

    /**
     * Callbacks
     */
    private fun onSkuDetailsResult(
        billingResult: BillingResult,
        skuDetailsList: MutableList<SkuDetails>?
    ) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                skuDetailsList?.let {
                    if (it.isNotEmpty()) {
                        // A repeated SKU id keeps the last SkuDetails seen for it.
                        val map = mutableMapOf<String, SkuDetails>()
                        it.forEach { skuDetails -> map[skuDetails.sku] = skuDetails }
                        skuDetailsLiveData.postValue(map)
                    }
                }
            }
            else -> {
                LicensingTag.getTag()
                "Query sku details failed ${billingResult.debugMessage}"
            }
        }
    }

    private fun onSubsPurchasesResult(
        purchasesResult: HashSet<Purchase>,
        billingResult: BillingResult,
        purchases: List<Purchase>
    ) {
        // A non-OK result is only logged; nothing is posted and no retry is scheduled.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Handle the result.
            purchasesResult.addAll(purchases)

            LicensingTag.getTag()
            "performFullLicenseCheckAsync SUBS results: ${purchases.size}"
            processPurchasesAsync(purchasesResult)
        } else {
            LicensingTag.getTag()
            "performFullLicenseCheckAsync failed ${billingResult.debugMessage}"
        }
    }

    object RetryPolicies {
        /**
         * Shared by all repository instances because it lives in an object; it starts at 1 so the
         * first delay is already doubled.
         */
        private val retryCounter = AtomicInteger(1)
        private const val MIN_RETRY_DELAY = 500
        private const val MAX_RETRY_ATTEMPTS = 5

        fun connectionRetryPolicy(block: () -> Unit) {
            LicensingTag.getTag()

            // Runs on the main dispatcher, so the block (connectIfNeeded) is invoked on the main
            // thread after the delay.
            CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
                val currentRetryAttempt = retryCounter.getAndIncrement()

                // Attempts 1 to 4 wait 1000, 2000, 4000 and 8000 ms; from the fifth call on
                // nothing runs until resetRetryCounter is called.
                if (currentRetryAttempt < MAX_RETRY_ATTEMPTS) {
                    val exponentialTimeToWait = (2f.pow(
                        currentRetryAttempt
                    ) * MIN_RETRY_DELAY).toLong()

                    delay(exponentialTimeToWait)
                    block()
                }
            }
        }

        fun resetRetryCounter() {
            retryCounter.set(1)
        }
    }
}
