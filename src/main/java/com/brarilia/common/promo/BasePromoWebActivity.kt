package com.brarilia.common.promo

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import com.brarilia.common.R
import com.brarilia.common.licensing.PurchaseLicenseBaseActivity
import com.brarilia.common.licensing.models.billing.IabResult
import com.brarilia.common.licensing.models.billing.Inventory
import com.brarilia.common.licensing.models.billing.Purchase2
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import java.util.Locale

abstract class BasePromoWebActivity : PurchaseLicenseBaseActivity() {

    companion object

    /**
     * Gson fills these fields by reflection from the "mp" extra. Keys missing from the JSON leave
     * the lateinit fields unset, and reading them then throws, while discount and
     * hasIntroductoryPrice keep their defaults.
     */
    class CampaignInfo {
        @SerializedName("sku")
        lateinit var sku: String

        @SerializedName("campaignId")
        lateinit var campaignId: String

        @SerializedName("discount")
        var discount: Int = 0

        @SerializedName("hasIntroductoryPrice")
        var hasIntroductoryPrice: Boolean = false

        @SerializedName("languages")
        lateinit var languages: List<String>
    }

    /**
     * GONE rather than INVISIBLE, so the loader takes no layout space; it is shown in onCreate and
     * hidden when page progress reaches 100.
     */
    fun setLoaderVisible(visible: Boolean) {
        findViewById<FrameLayout>(R.id.loader).visibility = if (visible) View.VISIBLE else View.GONE
    }

    private inner class PromoWebViewClient : WebViewClient() {

        private val handler: Handler? = Looper.myLooper()?.let { Handler(it) }
        /**
         * True from onPageStarted until onPageFinished; the delayed timeout check shows the error
         * page only while this is still true.
         */
        private var pageLoading = false

        private fun handleTimeout() {
            if (pageLoading) {
                showErrorPage(false)
            }
        }

        private fun handleUrl(url: String): Boolean {
            if (!url.startsWith("aoe://")) return false
            val actions = url.substring(6).split("/")
            if (actions.size != 3) {
                return false
            }
            val action = actions[0]
            val primarySku = actions[1]
            val secondarySku = actions[2]

            // Recorded for every recognized link, including skip and close, before the action
            // runs.
            lastSku = secondarySku

            when (action) {
                "buy" -> {
                    // startPurchase may already have finished the activity when billing is not
                    // ready, yet onBuyStarted is still called afterwards.
                    startPurchase(primarySku, secondarySku)
                    onBuyStarted()
                }
                "skip" -> {
                    finish()
                    onSkipped()
                }
                "close" -> {
                    finish()
                    onCloseRequested()
                }
            }

            return true
        }

        /**
         * noNetwork only picks the message and is passed on to showErrorState. The page's Close
         * link uses the "close" action, so it goes through handleUrl like a campaign link.
         */
        private fun showErrorPage(noNetwork: Boolean) {
            val composedMessage = """
                <html>
                <head>
                    <style type='text/css'>
                        html, body {height:100%;}
                        html {display:table; width:100%;}
                        body {display:table-cell; text-align:center; vertical-align:middle; }
                        h3 { margin: 0 40px ; color:#9e9e9e; }
                        .octopus {
                            background-image: url(octopus-v2.png);
                            background-repeat: no-repeat; background-size: contain;
                            max-width: 200px; height: 158px;
                            display: block;
                            margin: 0 auto 25px auto;
                        }
                        .button {
                            display: inline-block;
                            width: 115px; height: 25px;
                            background: #FFFFFF; color: #9e9e9e;
                            padding: 12px 8px 8px;
                            text-align: center; text-decoration: none;
                            border-radius: 4px; border-color: #9e9e9e; border-style: solid; border-width: 1px;
                            margin: 50px auto 0 auto;
                        }
                    </style>
                </head>
                <body>
                    <div class="octopus"></div>
                    <h3>${getString(if (noNetwork) R.string.refresh_no_network else R.string.ErrorContactingApplicationServer)}</h3>
                    <a class="button" href="aoe://close/0/no-network-connection">${getString(R.string.Close)}</a>
                </body>
                </html>
            """.trimIndent()
            // The asset base URL lets the relative octopus-v2.png image resolve from the app's
            // assets folder.
            findViewById<WebView>(R.id.webView)
                    .loadDataWithBaseURL("file:///android_asset/", composedMessage, "text/html", null, null)
            showErrorState(noNetwork)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            pageLoading = false
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            pageLoading = true
            // Each page start replaces the previous page's 30-second check with its own. No check
            // is scheduled when the client was built on a thread without a Looper.
            handler?.removeCallbacksAndMessages(null)
            handler?.postDelayed({ handleTimeout() }, 30000)
        }

        /**
         * Load errors are treated as network problems (noNetwork true), while HTTP error responses
         * below use the server error message.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            // Navigation error refer to main frame
            if (failingUrl == view?.url) {
                showErrorPage(true)
            }
        }

        @TargetApi(21)
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {
            // Navigation error refer to main frame
            if (request?.url?.toString() == view?.url) {
                showErrorPage(false)
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return when (url) {
                // A null URL is reported as handled, so the WebView loads nothing.
                null -> true
                else -> handleUrl(url)
            }
        }

        @TargetApi(24)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return when (request) {
                null -> true
                else -> handleUrl(request.url.toString())
            }
        }

        @TargetApi(23)
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Forwards to the older overload with 0 or "" for missing values, so both API paths
            // share the main-frame check.
            onReceivedError(view,
                    error?.errorCode ?: 0,
                    error?.description?.toString() ?: "",
                    request?.url?.toString() ?: "")
        }
    }

    /**
     * One client per activity, created with it and attached to the WebView in onCreate.
     */
    val webViewClient: WebViewClient = PromoWebViewClient()

    /**
     * Set only once inventory arrives; startPurchase refuses to run until then.
     */
    private var inventoryLoaded = false
    private var pendingPurchase: Purchase2? = null
    lateinit var inventory: Inventory

    lateinit var campaignInfo: CampaignInfo
    var lastSku: String? = null

    var campaignName = ""

    /**
     * Billing must be set up and inventory loaded, otherwise the user sees an error toast and the
     * activity closes. The local copy keeps the null check and the call on one reference.
     */
    private fun startPurchase(sku: String, @Suppress("UNUSED_PARAMETER") lastSku: String) {
        val iabHelper = iabHelper
        if (iabHelper?.isSetupDone() != true || !inventoryLoaded) {
            Toast.makeText(this, getString(R.string.backend_unknown_error), Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        launchPurchaseFlow(sku)
        showProgress(false)
        onPurchaseStarted()
    }

    override fun getSkus(): Collection<String> {
        // When onCreate bailed out, finish() ran first, so this check returns before campaignInfo,
        // which was never set, is read.
        if (isFinishing) return emptyList()

        return listOf(campaignInfo.sku, alternateSku)
    }

    override fun onInventoryLoaded(inventory: Inventory?) {
        // Same guard as getSkus, so a closing activity never reads campaignInfo or loads the page.
        if (isFinishing) return
        if (inventory != null) {
            this.inventoryLoaded = true
            this.inventory = inventory

            val alternativeDetails = inventory.getSkuDetails(alternateSku)
            val details = inventory.getSkuDetails(campaignInfo.sku)

            // retrieve the locale of the device
            val languageOfUser = Locale.getDefault().language

            // if the locale is supported by the campaignsMobile website, use that locale
            // otherwise, use English as fallback
            val language = if (campaignInfo.languages.contains(languageOfUser)) {
                languageOfUser
            } else {
                "en"
            }

            // With an introductory price, both prices come from the campaign SKU (regular price as
            // standard, introductory price as discounted). Without one, the alternate SKU's price
            // is the standard and the campaign SKU's price is the discounted one. Missing details
            // put the text "null" into the URL.
            val standardPrice =
                if (campaignInfo.hasIntroductoryPrice)
                    details?.priceValue
                else
                    alternativeDetails?.priceValue

            val discountedPrice =
                if (campaignInfo.hasIntroductoryPrice)
                    details?.introductoryPriceValue
                else
                    details?.priceValue

            findViewById<WebView>(R.id.webView).loadUrl(
                    "https://www.promo.example/$language/campaignsMobile-$campaignName/?sku=${campaignInfo.sku}&" +
                    "campaignId=${campaignInfo.campaignId}&" +
                    "standardPrice=${standardPrice}&" +
                    "discountedPrice=${discountedPrice}&" +
                    "currency=${details?.currencyCode}&" +
                    "discount=${campaignInfo.discount}")

            // Called only after the page load has started, and only when inventory is non-null.
            onCampaignLoaded()
        }
    }

    abstract val alternateSku: String
    abstract fun onCampaignLoaded()
    abstract fun showErrorState(networkError: Boolean)
    abstract fun onBuyStarted()
    abstract fun onCloseRequested()
    abstract fun onSkipped()
    abstract fun onPurchaseStarted()

    /**
     * Any purchase error closes the promo screen after the subclass has shown the error.
     */
    override fun onPurchaseError(purchaseResult: IabResult) {
        showPurchaseError(purchaseResult)
        finish()
    }

    override fun onPurchaseSucceeded(purchase: Purchase2) {
        // An invalid purchase keeps the activity open and skips handlePurchase.
        if (!isPurchaseValid(purchase)) {
            Toast.makeText(this, R.string.iab_error_purchase_not_valid, Toast.LENGTH_LONG).show()
            return
        }

        showProgress(true)
        pendingPurchase = purchase
        handlePurchase(purchase)
    }

    override fun showProgress(show: Boolean) {
        // Do not apply a progress bar
    }

    override fun onCreate(state: Bundle?) {
        // Both a data URI and the "mp" extra are required. On every early exit, finish() comes
        // before super.onCreate, which Android still requires to be called; isFinishing then lets
        // the billing callbacks return early.
        if (intent?.data == null || intent?.extras?.containsKey("mp") != true) {
            finish()
            super.onCreate(state)
            return
        }

        // For data ending in ".../summer" this gives "summer", which becomes
        // "campaignsMobile-summer" in the page URL.
        campaignName = intent.data?.lastPathSegment ?: ""
        val result = try {
            // Gson returns null for null or empty input, which exits through the run block the
            // same way as malformed JSON does.
            Gson().fromJson(intent.extras?.getString("mp"), CampaignInfo::class.java) ?: run {
                finish()
                super.onCreate(state)
                return
            }
        } catch (e: JsonSyntaxException) {
            finish()
            super.onCreate(state)
            return
        }
        campaignInfo = result
        // Trimming protects the URL parameters and the language match from stray spaces in the
        // payload.
        campaignInfo.campaignId = campaignInfo.campaignId.trim()
        campaignInfo.sku = campaignInfo.sku.trim()
        campaignInfo.languages = campaignInfo.languages.map { it.trim() }

        setContentView(R.layout.activity_promo_web)

        val webView = findViewById<WebView>(R.id.webView)
        webView.webViewClient = webViewClient

        // The campaign page is remote and scripted, so JavaScript is needed for it to render.
        webView.settings.javaScriptEnabled = true
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // This also fires for the local error page, so the loader is hidden whichever page
                // was loaded.
                if (newProgress == 100) {
                    setLoaderVisible(false)
                }
            }
        }

        setLoaderVisible(true)
        // super.onCreate runs last, so anything the billing base starts from it finds campaignInfo
        // and the WebView already in place.
        super.onCreate(state)
    }

    abstract fun handlePurchase(purchase: Purchase2)

    abstract fun showPurchaseError(purchaseResult: IabResult)

    /**
     * Checked in onPurchaseSucceeded; only a valid purchase reaches handlePurchase.
     */
    abstract fun isPurchaseValid(purchase: Purchase2): Boolean
}
