/*
 * Works out the user's licenses on a worker thread by combining Google Play purchases with the
 * backend's active licenses. check builds a fresh instance and runs checkLicenses, which starts
 * IabHelper setup, blocks on a latch until onSetupFinished releases it, queries the inventory and
 * then calls resolveLicenses. resolveLicenses fetches active licenses, sends each purchase without
 * a matching license to the backend through sendPurchaseToBackend, refetches after any success,
 * stores the result in SettingsStore and returns a LicensingResult. The helper and inventory
 * fields are filled during checkLicenses, and the latch counts down only once, so one instance
 * serves one check.
 */
package com.brarilia.common.licensing

import android.content.Context
import androidx.annotation.WorkerThread
import app.identity.OAuthHelper
import app.network.ResponseFuture
import app.security2.SettingsStore
import licensing.LicenseUtils
import licensing.QueryResult
import com.android.volley.VolleyError
import com.brarilia.common.licensing.events.CheckLicensingResultsEvent
import com.brarilia.common.licensing.events.CheckLicensingResultsEvent.ErrorType
import com.brarilia.common.licensing.models.billing.IabException
import com.brarilia.common.licensing.models.billing.IabResult
import com.brarilia.common.licensing.models.billing.Inventory
import com.brarilia.common.licensing.models.billing.Purchase2 as Purchase
import com.brarilia.common.licensing.models.billing.SkuDetails2 as SkuDetails
import com.brarilia.common.licensing.models.restful.License
import com.brarilia.common.licensing.utils.IabHelper
import com.brarilia.common.licensing.utils.ProductType
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.TransactionDataHolder
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * products maps each SKU to a vendor product id, and skuToProductType can override productType per
 * SKU. A null or empty googleAccount means purchases are never sent to the backend. The class is
 * its own IAB setup listener so that it can release the latch.
 */
internal class LicensingChecker(context: Context,
                                private val products: Map<String, String>,
                                private val skuToProductType: Map<String, ProductType>,
                                private val productAcronym: String,
                                private val productType: ProductType,
                                private val dataHolder: OAuthDataHolder,
                                private val googleAccount: String?) : IabHelper.OnIabSetupFinishedListener {

    companion object {
        private val TAG = LicensingChecker::class.java.simpleName

        /**
         * Blocks for up to 120 seconds on IAB setup, plus network waits, so it must not run on the
         * main thread.
         */
        @JvmStatic
        @WorkerThread
        fun check(context: Context,
                  products: Map<String, String>,
                  skuToProductType: Map<String, ProductType>,
                  productAcronym: String,
                  productType: ProductType,
                  dataHolder: OAuthDataHolder,
                  googleAccount: String?): LicensingResult {

            return LicensingChecker(context, products, skuToProductType, productAcronym, productType, dataHolder, googleAccount).checkLicenses()

        }
    }

    /**
     * The inventory queried from the IAB helper
     */
    private var inventory: Inventory? = null

    /**
     * The IAB helper used to query the google play inventory
     */
    private var helper: IabHelper? = null

    /**
     * String for in app purchases
     */
    private val inAppType: String = "inapp"

    /**
     * String for subscriptions
     */
    private val subscriptionType: String = "subscriptions"

    /**
     * Released once by onSetupFinished, and checkLicenses waits on it.
     */
    private val setupLatch = CountDownLatch(1)
    private val appContext: Context = context.applicationContext

    /**
     * Runs when IabHelper setup ends, successful or not.
     */
    override fun onSetupFinished(result: IabResult) {
        if (!result.isSuccess) {
            "IAB setup failed (${result.responseCode} - ${result.message})"
            // Clearing the helper makes checkLicenses skip the inventory query, and it leaves
            // nothing for the finally block to dispose.
            helper = null
        }

        // Counted down on both success and failure so the waiting thread resumes either way.
        setupLatch.countDown()
    }

    /**
     * Do all heavy checking actions in a background
     */
    @WorkerThread
    fun checkLicenses(): LicensingResult {
        // prepare the frontend connection
        helper = IabHelper(appContext).also { it.startSetup(this) }

        // The wait ends after 120 seconds even if setup never reports back; its return value is
        // ignored, so the isSetupDone check below decides whether the query runs.
        try {
            // wait for setup if necessary
            setupLatch.await(120000L, TimeUnit.MILLISECONDS)
            helper?.takeIf { it.isSetupDone }?.also {
                try {
                    // Passes whether products has any SKUs, together with the SKU list. If this
                    // throws IabException, inventory stays null, and hasGooglePurchases then
                    // reports false.
                    val queryInAppCurrent = it.queryInventory(!products.keys.isEmpty(), products.keys.toList())
                    inventory = queryInAppCurrent
                } catch (exc: IabException) {
                    // the inventory stays unset
                }
            }

            // without google purchases and without a google account there are no licenses to resolve
            val hasGPP = hasGooglePurchases()
            "google purchases are available? : $hasGPP"
            // With no purchases and no account, the backend and SettingsStore are never touched,
            // and a valid result with no licenses is returned.
            if (!hasGPP && googleAccount.isNullOrEmpty()) {
                return LicensingResult.Success(true, emptyList())
            }

            return resolveLicenses()
        } catch (e: InterruptedException) {
            // An interrupt during the wait or the query maps to UNKNOWN, and the finally block
            // still runs.
            return LicensingResult.Failure(CheckLicensingResultsEvent.ErrorType.UNKNOWN)
        } finally {
            // Runs on every exit, including the early return, so the helper is disposed once
            // checking is done.
            helper?.let {
                it.dispose()
                helper = null
            }

        }
    }

    /**
     * Return the map of SKU -> vendor product id
     */
    fun getProducts(): Map<String, String> {
        return this.products
    }

    /**
     * Check if there are available google purchases
     * @return True if there are google purchases available, false otherwise
     */
    fun hasGooglePurchases(): Boolean {
        // False when the inventory is null (setup failed, timed out or the query threw) or holds
        // no purchases.
        return inventory?.allPurchases?.isNotEmpty() ?: false
    }

    /**
     * The main worker routine for checking the licensing status of the user
     */
    fun resolveLicenses(): LicensingResult {
        // An Error result aborts before any purchase is sent. A result that is neither Success nor
        // Error leaves the list empty and continues.
        val licensesResult = LicenseUtils.fetchLicensesSync(
                appContext,
                "active",
                dataHolder.permanentAccessToken)

        val existingLicenses = mutableListOf<License>()
        if (licensesResult is QueryResult.Success) {
            existingLicenses.addAll(licensesResult.result)
        } else if (licensesResult is QueryResult.Error) {
            return LicensingResult.Failure(CheckLicensingResultsEvent.ErrorType.BACKEND_QUERY_LICENSES)
        }

        // purchases other than the given ones from the frontend
        val toActivate = inventory?.allPurchases?.filter { !existingLicenses.map { it.productId }.contains(getProducts()[it.sku]) }.orEmpty()

        // exit early if no configuration for google account exists
        if (googleAccount.isNullOrEmpty()) {
            // Without an account nothing is sent or stored. valid is true exactly when some
            // purchase has no matching license.
            return LicensingResult.Success(!toActivate.isEmpty(), existingLicenses)
        }

        // contains the licenses which have to be activated
        val forcedLicenses = mutableListOf<License>()
        var failure: LicensingResult? = null
        var countSuccess = 0

        // toActivate holds purchases whose mapped vendor id matches no existing license's
        // productId. For example, with products {skuA→p1} and a license for p1, a purchase of skuA
        // is skipped while one of skuB is processed.
        toActivate.forEach {
            val skuDetails = inventory?.getSkuDetails(it.sku)

            // A purchase without SKU details counts as neither a success nor a failure.
            if (skuDetails == null) {
                return@forEach
            }

            val processPurchaseResult = sendPurchaseToBackend(it, skuDetails)
            if (processPurchaseResult is LicensingResult.Success) {
                countSuccess++
            } else if (processPurchaseResult is LicensingResult.Failure) {
                // BACKEND_PROCESS_PURCHASE, which covers timeouts, interrupts and unknown backend
                // errors, leads to local activation. Any other error is remembered in failure, and
                // the loop carries on.
                when (processPurchaseResult.errorType) {
                    // if the backend could not process the purchase, activate the license locally
                    CheckLicensingResultsEvent.ErrorType.BACKEND_PROCESS_PURCHASE -> {
                        val skuProduct = getProducts()[it.sku]

                        // A SKU missing from products gets no forced license.
                        if (skuProduct != null) {
                            forcedLicenses.add(LicenseUtils.createLicense(skuProduct, false))
                        }
                    }

                    else -> {
                        // Only the last such failure is kept, and it overrides the success result
                        // at the end even though licenses are still stored.
                        failure = processPurchaseResult
                    }
                }
            }
        }

        // if at least a single purchase was send successfully to the backend, then reload the licenses
        if (countSuccess > 0) {
            // Refetching replaces the list so that licenses the backend just created appear. An
            // Error here returns before forced licenses are added or anything is stored.
            val licensesResultFetch = LicenseUtils.fetchLicensesSync(
                    appContext,
                    "active",
                    dataHolder.permanentAccessToken)

            if (licensesResultFetch is QueryResult.Success) {
                existingLicenses.clear()
                existingLicenses.addAll(licensesResultFetch.result)
            } else if (licensesResultFetch is QueryResult.Error) {
                return LicensingResult.Failure(CheckLicensingResultsEvent.ErrorType.BACKEND_QUERY_LICENSES)
            }
        }

        // add purchases to activate
        existingLicenses.addAll(forcedLicenses)
        // Forced licenses are added after the refetch, so clear() cannot drop them. The stored
        // list is the backend licenses plus the forced ones.
        SettingsStore.setLicenses(existingLicenses)

        return failure ?: LicensingResult.Success(false, existingLicenses)

    }

    /**
     * Send the purchase data to the backend
     * @param purchase the purchase to be send to the backend
     * @param detail the sku detail of the purchase
     * @return A LicensingResult state with success or failure
     */
    fun sendPurchaseToBackend(purchase: Purchase, detail: SkuDetails): LicensingResult {
        "sendPurchaseToBackend=$purchase googleAccount=$googleAccount"

        // At first, validate the OAuth token
        val oAuthToken = dataHolder.permanentAccessToken
        // An empty token yields INVALID_OAUTH_TOKEN, which resolveLicenses records as a failure
        // rather than activating the license locally.
        if (oAuthToken.isEmpty()) {
            "sendPurchaseToBackend failed - invalid oauth token. Token: $oAuthToken"
            return LicensingResult.Failure(CheckLicensingResultsEvent.ErrorType.INVALID_OAUTH_TOKEN)
        }

        val version = 1

        // order related
        val orderId = purchase.orderId
        val price = detail.priceValue
        val currencyCode = detail.currencyCode

        // sku related
        val sku = detail.sku
        // A SKU absent from skuToProductType falls back to the constructor's productType.
        val skuProductType = skuToProductType[sku] ?: productType
        var type = skuProductType.purchaseType
        val subscriptionType = skuProductType.subscription.name
        val subscriptionCount = skuProductType.subscription.duration
        // getValue throws NoSuchElementException if the purchase's SKU is not a key in products.
        val productVendorId = getProducts().getValue(purchase.sku)

        // package name for licensing
        val pkgName = purchase.packageName
        val productId = purchase.sku
        val token = purchase.token

        // overwrite the type
        if (inAppType.equals(detail.type, true)) {
            // Compared case-insensitively with "inapp". Other detail types keep the product type's
            // purchaseType.
            type = "products"
        }

        val transactionDataHolder = TransactionDataHolder(
                orderId, price, currencyCode, subscriptionCount, subscriptionType, version, type, productVendorId, pkgName, productId, token)

        val controller = OAuthController(dataHolder)
        val networkResponse = ResponseFuture()
        // The backend reply arrives through networkResponse, which is awaited below.
        controller.createTransaction(googleAccount, transactionDataHolder, networkResponse)

        return try {
            // The returned value is discarded; completing within 5 seconds without an exception
            // counts as success. Timeouts and interrupts both become BACKEND_PROCESS_PURCHASE.
            networkResponse.get(5, TimeUnit.SECONDS)

            LicensingResult.Success(false, emptyList())
        } catch (e: InterruptedException) {
            LicensingResult.Failure(ErrorType.BACKEND_PROCESS_PURCHASE)
        } catch (e: ExecutionException) {
            // A cause other than VolleyError also becomes BACKEND_PROCESS_PURCHASE.
            if (e.cause is VolleyError) {
                val errorFields = OAuthHelper.parseErrorFields(e.cause as VolleyError)
                // The error code is the third parsed field when there are more than two. Otherwise
                // it is empty, which falls to the else branch.
                val errorCode = if (errorFields.size > 2) errorFields[2] else ""
                "executeOnError, status: ${errorFields[1]}, errorCode: $errorCode"
                return when (errorCode) {
                // the purchase info belongs to another user
                    "21445" -> {
                        // If the purchase JSON cannot be decoded into a license, the case falls
                        // back to BACKEND_PROCESS_PURCHASE.
                        val license = LicenseUtils.decodePurchaseInfo(purchase.originalJson)
                        if (license != null) {
                            // alternativeEmail is used when email is null or empty, and the chosen
                            // address travels in Failure.result.
                            val email = if (license.email.isNullOrEmpty()) {
                                license.alternativeEmail
                            }
                            else {
                                license.email
                            }

                            return LicensingResult.Failure(ErrorType.ASSOCIATED_OTHER_EMAIL, email)
                        }
                        LicensingResult.Failure(ErrorType.BACKEND_PROCESS_PURCHASE)

                    }

                    // the purchase is invalid
                    "21410" -> LicensingResult.Failure(ErrorType.BACKEND_INVALID_PURCHASE)
                    "21447" -> LicensingResult.Failure(ErrorType.BACKEND_EXPIRED_LICENSE)

                    else -> LicensingResult.Failure(ErrorType.BACKEND_PROCESS_PURCHASE)
                }
            }
            else {
                LicensingResult.Failure(ErrorType.BACKEND_PROCESS_PURCHASE)
            }
        } catch (e: TimeoutException) {
           return LicensingResult.Failure(ErrorType.BACKEND_PROCESS_PURCHASE)
        }
     }

    /**
     * What Success.valid means depends on the path. It is true from the early exit in
     * checkLicenses, it reflects unlicensed purchases when there is no account, and it is false
     * after purchases have been sent. Failure.result is only set to an email for
     * ASSOCIATED_OTHER_EMAIL.
     */
    sealed class LicensingResult {
        class Success(val valid: Boolean, val licenses: List<License>) : LicensingResult()

        class Failure(val errorType: CheckLicensingResultsEvent.ErrorType, val result: String? = null) : LicensingResult()
    }

}
