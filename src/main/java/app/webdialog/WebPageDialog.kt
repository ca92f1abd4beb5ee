/*
 * Shows a web page inside an AlertDialog whose WebView runs JavaScript and fills most of the
 * visible window height. The WebViewClient keeps every navigation in the same view, switching
 * plain http links to https, and after each page becomes visible and again when it finishes it
 * injects a style sheet that hides page chrome. The dialog is kept in a field so the close button
 * can dismiss it.
 */
package app.webdialog

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import com.brarilia.passwordmanager.R

class WebPageDialog {

    /**
     * Null until showUrlDialog runs; each call replaces it with a new dialog, and dismissing while
     * null does nothing.
     */
    var dialog: AlertDialog? = null

    fun showUrlDialog(activity: Activity, url: String) {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.dialog_urlcontainer, null)
        layout.findViewById<ImageButton>(R.id.closeButton).visibility = View.VISIBLE
        layout.findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            dismissDialog()
        }

        val webView = layout.findViewById<WebView>(R.id.webView)
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // The dialog is created before the client and size are set, but it is shown only after
        // loading has started.
        dialog = AlertDialog.Builder(activity)
            .setView(layout)
            .create()
        webView.webViewClient = createWebViewClient(layout)

        val d = activity.window.decorView
        val displayRect = Rect()
        d.getWindowVisibleDisplayFrame(displayRect)
        val layoutParams = webView.layoutParams
        // Height is 90% of the visible frame, so a 2000-pixel frame gives an 1800-pixel WebView;
        // the safe call skips sizing when no layout params exist.
        layoutParams?.height = (displayRect.height() * 0.9f).toInt()
        webView.layoutParams = layoutParams
        webView.loadUrl(url)
        // Avoids showing a window for an activity that is already finishing; the page still loads
        // into the unshown view.
        if (!activity.isFinishing){
            dialog?.show()
        }
    }

    fun createWebViewClient(layout: View): WebViewClient = object : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            // Plain http links are upgraded to https
            if (url.startsWith("http://")) {
                view.loadUrl(url.replaceFirst("http://", "https://"))
            } else {
                view.loadUrl(url)
            }
            // Returning true stops the WebView's own handling, since the URL was already loaded
            // into this view above.
            return true
        }

        // Injecting here hides the elements before the page finishes loading; onPageFinished
        // injects again, so each page can receive two style elements.
        override fun onPageCommitVisible(view: WebView?, url: String?) {
            super.onPageCommitVisible(view, url)
            if (view != null) {
                injectHideStyleScript(view)
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Hides the loading indicator and scrolls back to the top once the page has finished.
            layout.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            layout.findViewById<WebView>(R.id.webView).scrollTo(0, 0)
            if (view != null) {
                injectHideStyleScript(view)
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }
    }

    // Adds a style sheet to the page that hides its header, footer and banners
    fun injectHideStyleScript(view: WebView) {
        val script = "(function() {" +
                "var style = document.createElement('style');" +
                "style.type = 'text/css';" +
                "style.appendChild(document.createTextNode('" +
                    ".bf-top-ribbon, header, footer, .cma-bottom-snippet, .hero-inner1 { display: none !important; }" +
                "'));" +
                "document.head.appendChild(style);" +
                "})()"
        view.evaluateJavascript(script, null)
    }

    private fun dismissDialog() {
        dialog?.dismiss()
    }
}
