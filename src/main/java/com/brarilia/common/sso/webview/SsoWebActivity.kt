/*
 * Runs a web-based single sign-on inside a WebView and turns the cookies it leaves into stored
 * OAuth tokens and a registered device. SsoWebViewClient watches navigations. When a page reaches
 * the authentication-done command URL, it reads the auth host's cookies, parses the three token
 * cookies and saves them into dataHolder, which must be set beforehand. A chain of callbacks then
 * fetches the user, creates a device, stores its id and, when client credentials are present,
 * fetches app instances before reporting success. Subclasses supply the outcome hooks, while the
 * client enforces a 30-second load timeout and replaces failing main-frame loads with a local
 * error page.
 */
package com.brarilia.common.sso.webview

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.VolleyError
import com.brarilia.common.R
import com.brarilia.oauth2.controller.DeviceController
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.controller.UserController
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.UserCreationListener
import cache.BankCache
import config.BuildConfig
import app.security2.SettingsStore
import org.json.JSONObject

abstract class SsoWebActivity : AppCompatActivity(), AuthenticationListener, NetworkResultListener {

    companion object {
        private val TAG = SsoWebActivity::class.java.simpleName
        /**
         * Joined with the "acc" or "prod" prefix, these give the three cookie names that
         * onCookiesReceived looks up; for example "prod" plus "_mobile_refresh_sso" gives
         * "prod_mobile_refresh_sso".
         */
        private val cookieSuffixes = listOf("_mobile_sso", "_mobile_refresh_sso", "_mobile_lifetime_sso")
    }

    /**
     * Holds the most recent popup created by onCreateWindow; each new popup replaces the
     * reference, while earlier popups stay in the container.
     */
    private lateinit var webviewPop: WebView
    /**
     * Only read in DeviceCreationCallback: fetchAppInstances runs when both this and clientSecret
     * are non-null, otherwise success is reported straight away.
     */
    private var clientId: String? = null
    private var clientSecret: String? = null

    /**
     * One client instance is shared by the main WebView and every popup, so URL interception, the
     * loading flag and the timeout handler are common to all of them.
     */
    private val webViewClient = SsoWebViewClient()
    private val chromeClient = SsoChromeClient()
    /**
     * Must be set before the authentication-done URL is reached; if it is null, onCookiesReceived
     * reports onAuthFailed.
     */
    var dataHolder: OAuthDataHolder? = null

    /**
     * Refreshes the bank cache, then reports success through onAuthSuccess, which in turn ends in
     * onAuthComplete.
     */
    override fun executeOnSuccess(response: JSONObject) {
        BankCache.getInstance().refresh(this, null)
        onAuthSuccess()
    }

    override fun executeOnError(error: VolleyError) {
        onAuthComplete()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sso_web)
        // Settings are applied before any URL is loaded; javaScriptCanOpenWindowsAutomatically
        // together with setSupportMultipleWindows makes window.open reach
        // SsoChromeClient.onCreateWindow instead of loading in place.
        findViewById<WebView>(R.id.webView).setWebViewClient(webViewClient)
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).setWebChromeClient(chromeClient)
        findViewById<WebView>(R.id.webView).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.webView).settings.setSupportMultipleWindows(true)
        // Third-party cookies are accepted so the SSO cookies set by the auth host are kept for
        // the later getCookie lookup.
        CookieManager.getInstance().setAcceptThirdPartyCookies(findViewById<WebView>(R.id.webView), true)
        // The loader stays visible until onProgressChanged reports 100.
        setLoaderVisible(true)
    }

    override fun onAuthSuccess() {
        onAuthComplete()
    }

    override fun onAuthError(error: VolleyError) {
        onAuthFailed()
    }

    abstract fun onAuthComplete()
    abstract fun onAuthFailed()
    abstract fun onNoNetwork(isRefresh: Boolean)
    abstract fun onPageLoaded()


    fun setLoaderVisible(visible: Boolean) {
        findViewById<FrameLayout>(R.id.loader).visibility = if (visible) View.VISIBLE else View.GONE
    }

    protected inner class SsoChromeClient: WebChromeClient() {

        /**
         * Builds a full-size WebView for a page's window.open and stacks it in the container above
         * the main view. It hands the popup back through the WebViewTransport in resultMsg;
         * sendToTarget completes that handshake, and returning true tells the WebView a window was
         * created. The popup shares webViewClient, so a done URL reached inside it is intercepted
         * the same way.
         */
        @SuppressLint("SetJavaScriptEnabled")
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            webviewPop = WebView(this@SsoWebActivity)
            webviewPop.isVerticalScrollBarEnabled = false
            webviewPop.isHorizontalScrollBarEnabled = false
            webviewPop.webViewClient = webViewClient
            webviewPop.settings.javaScriptEnabled = true
            webviewPop.settings.savePassword = false
            webviewPop.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val webViewContainer: ViewGroup = findViewById<FrameLayout>(R.id.container)
            webViewContainer.addView(webviewPop)
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = webviewPop
            resultMsg.sendToTarget()
            return true
        }

        override fun onProgressChanged(view: WebView?, progress: Int) {
            // Only a full 100 hides the loader, and after onCreate nothing in this class shows it
            // again.
            if (progress == 100) {
                setLoaderVisible(false)
            }
        }

        override fun onCloseWindow(window: WebView) {
        }
    }

    protected inner class SsoWebViewClient : WebViewClient() {
        /**
         * True between onPageStarted and onPageFinished; the timeout check reads it through
         * isLoading.
         */
        private var loading = false
        /**
         * Bound to the looper of the thread that constructs the client, normally the activity's
         * main thread. When that thread has no looper, the handler is null and no timeout is ever
         * scheduled.
         */
        private val handler = Looper.myLooper()?.let { Handler(it) }

        /**
         * Any missing or empty token cookie fails the login. Otherwise the tokens are written into
         * dataHolder and the anonymous token is cleared to an empty string. The access token is
         * then read back from the holder to start the user fetch, with the holder itself passed as
         * the second argument, and the callbacks continue to device creation.
         */
        fun onCookiesReceived(cookies: Map<String, String>) {
            if (cookies.isEmpty()) {
                onAuthFailed()
                return
            }
            val accessTokenKey: String
            val refreshTokenKey: String
            val expiresInKey: String
            // Same prefix choice as parseCookies, so the keys produced there match these lookups.
            if (BuildConfig.IS_TEST) {
                accessTokenKey = "acc_mobile_sso"
                refreshTokenKey = "acc_mobile_refresh_sso"
                expiresInKey = "acc_mobile_lifetime_sso"
            } else {
                accessTokenKey = "prod_mobile_sso"
                refreshTokenKey = "prod_mobile_refresh_sso"
                expiresInKey = "prod_mobile_lifetime_sso"
            }
            val accessToken = cookies.get(accessTokenKey)
            val refreshToken = cookies.get(refreshTokenKey)
            val expiresIn = cookies.get(expiresInKey)

            if (accessToken.isNullOrEmpty() || refreshToken.isNullOrEmpty() || expiresIn.isNullOrEmpty()) {
                onAuthFailed()
            } else {
                dataHolder?.run {
                    savePermanentAccessToken(accessToken)
                    saveRefreshToken(refreshToken)
                    // The lifetime cookie must hold a whole number for toLong to parse it.
                    saveExpirationDate(expiresIn.toLong())
                    savePermanentAnonymousAccessToken("")

                    permanentAccessToken?.let {
                        if (it.isNotEmpty()) {
                            UserController(it).fetchUser(UserCreationCallback(it, this, this@SsoWebActivity), this)
                        } else {
                            onAuthFailed()
                        }
                    } ?: kotlin.run {
                        onAuthFailed()
                    }
                } ?: kotlin.run {
                    onAuthFailed()
                }
            }
        }

        /**
         * Returns only the suffixes whose cookie has a non-empty value. For example, with the prod
         * prefix, "prod_mobile_sso=abc; prod_mobile_refresh_sso=; x=1" yields just prod_mobile_sso
         * to abc. The piece "prod_mobile_refresh_sso=" splits into a key and an empty string,
         * dropLastWhile removes the empty part, getOrNull(1) yields null, and continue skips the
         * put. When several pieces contain a key, the first one wins.
         */
        fun parseCookies(cookieJar: String): Map<String, String> {
            val prefix = if (BuildConfig.IS_TEST) "acc" else "prod"
            val result = mutableMapOf<String, String>()
            // Pieces keep the leading space that follows each ";". The key is matched with
            // contains(), so the space does not matter. The value is the text after the first
            // "=".
            val cookies = cookieJar.split(";").dropLastWhile { it.isEmpty() }.toTypedArray()
            for (suffix in cookieSuffixes) {
                val cookieKey = "${prefix}${suffix}"
                result.put(
                    cookieKey,
                        cookies
                            .filter { cookie ->
                                cookie.contains(cookieKey)
                            }
                            .map { cookies -> cookies.split("=", limit = 2).dropLastWhile { it.isEmpty() }.toTypedArray() }
                            .firstOrNull()
                            ?.getOrNull(1)
                            ?: continue
                )
            }
            return result
        }

        open fun isLoading(): Boolean {
            return loading
        }

        /**
         * Returning true stops the WebView from loading the URL. The done command reads cookies
         * for the auth host, never for the command URL itself. The no-network match also catches
         * the Close link on the local error page, whose relative href resolves against the asset
         * base URL.
         */
        open fun shouldInterceptUrl(url: String): Boolean {
            val handled: Boolean = when {
                url == "ssocommand://mobile.authentication_done" -> {
                    val cookies = CookieManager.getInstance().getCookie("https://auth.example/") ?: ""
                    onCookiesReceived(parseCookies(cookies))
                    true
                }
                url.contains("error/no-network-connection") ->
                    onNoNetwork(true).let { true }

                else -> false
            }
            return handled
        }

        /**
         * Replaces the main WebView's content with a local page, even when the failing load was in
         * a popup; the message depends on isRefresh. The asset base URL lets octopus-v2.png load
         * from the app's assets and makes the Close link resolve to a URL containing
         * error/no-network-connection, which shouldInterceptUrl turns into onNoNetwork(true).
         */
        open fun showErrorPage(isRefresh: Boolean) {
            val errorMessage = getString(if (isRefresh) R.string.refresh_no_network else R.string.ErrorContactingApplicationServer)
            val htmlErrorMessage = """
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
                    <h3>$errorMessage</h3>
                    <a class="button" href="error/no-network-connection">${getString(R.string.Close)}</a>
                </body>
                </html>
            """.trimIndent()
            findViewById<WebView>(R.id.webView).loadDataWithBaseURL("file:///android_asset/", htmlErrorMessage, "text/html", null, null)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            CookieManager.getInstance().getCookie("https://auth.example/")
            // Clearing the flag here is what keeps the pending timeout from showing the error
            // page.
            loading = false
            onPageLoaded()
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            loading = true
            // Dropping earlier callbacks leaves at most one pending timeout, measured from the
            // latest page start; for example, a redirect 10 s in restarts the full 30 000 ms
            // window.
            handler?.removeCallbacksAndMessages(null)
            // Show the error page if the page is still loading after the timeout
            handler?.postDelayed({
                if (isLoading()) {
                    showErrorPage(false)
                }
            }, 30 * 1000)
        }

        /**
         * Legacy error path, also reached from the newer overload. Favicon failures are ignored,
         * and any other error shows the no-network variant of the error page.
         */
        override fun onReceivedError(view: WebView?, code: Int, description: String?, failingUrl: String?) {
            if (failingUrl?.endsWith("/favicon.ico") != true) {
                showErrorPage(true)
            }
        }

        /**
         * Subresource errors are dropped, but a null request counts as main frame because null ==
         * false is false. Missing values are replaced by 0 or empty strings before forwarding.
         */
        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            if (request?.isForMainFrame == false) return
            onReceivedError(view, error?.errorCode ?: 0, error?.description?.toString() ?: "", request?.url?.toString() ?: "")
        }

        /**
         * HTTP errors on the main frame, other than a favicon path, show the server-error variant.
         * With a null request the path check is not true, so the error page is shown.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {
            if (request?.isForMainFrame == false) return
            if (request?.url?.path?.endsWith("/favicon.ico") != true) {
                showErrorPage(false)
            }
        }

        /**
         * A null URL returns false, letting the WebView load it normally.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url == null) return false

            return shouldInterceptUrl(url)
        }

        /**
         * Forwards the string form of the request URL, so both API levels share one interception
         * rule.
         */
        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if (request == null) return false

            val url = request.url.toString()
            return shouldInterceptUrl(url)
        }



        /**
         * Second link of the login chain: a user-creation failure ends with onAuthFailed, while
         * success creates a device with the same token and holder.
         */
        inner class UserCreationCallback(private val token : String, private val holder: OAuthDataHolder, private val activity: SsoWebActivity) : UserCreationListener {
            override fun onUserCreationError(error: VolleyError?) {
                activity.onAuthFailed()
            }

            override fun onUserCreationSuccess(response: JSONObject?) {
                DeviceController(token, holder).createDevice(DeviceCreationCallback(holder, activity))
            }

            inner class DeviceCreationCallback(private val holder: OAuthDataHolder, private val activity: SsoWebActivity) : DeviceCreationListener {
                override fun onDeviceCreationError(error: VolleyError?) {
                    activity.onAuthFailed()
                }

                /**
                 * The device id is read from the holder after creation. A null or empty id fails
                 * the login; a non-empty one is saved to SettingsStore before any further call.
                 */
                override fun onDeviceCreationSuccess() {
                    holder.oEdeviceId?.let {
                        if (it.isNotEmpty()) {
                            SettingsStore.setRegisteredServerDeviceId(it)
                            val clientId = this@SsoWebActivity.clientId
                            val clientSecret = this@SsoWebActivity.clientSecret
                            if (clientId != null && clientSecret != null) {
                                OAuthController(holder).fetchAppInstances(clientId, clientSecret, it, activity, null)
                            } else {
                                activity.onAuthSuccess()
                            }
                        } else {
                            activity.onAuthFailed()
                        }
                    } ?: kotlin.run {
                        activity.onAuthFailed()
                    }
                }
            }
        }
    }
}
