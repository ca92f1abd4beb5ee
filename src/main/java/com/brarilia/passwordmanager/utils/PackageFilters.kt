/*
 * Classifies Android package names with three regexes. Each regex joins a list of names with "|",
 * is case-insensitive, and is tested with matches(), so the whole name must fit one alternative.
 * The two browser lists overlap but are not identical, so isKnownBrowser accepts a name found in
 * either. The system list mixes exact names with ".*" wildcards. urlBarIds maps browser packages
 * to the resource ids of their address bar views.
 */
package com.brarilia.passwordmanager.utils

import com.brarilia.passwordmanager.PManagerApplication
import java.util.regex.Pattern

/**
 * Package name patterns for browsers and for apps to ignore, and the URL bar view ids of known browsers.
 */
object PackageFilters {

    /**
     * Read from the application instance when this object is first initialized, so PackageFilters
     * must not be touched before that instance exists.
     */
    val packageName: String = PManagerApplication.instance.packageName

    @JvmField
    val browserPattern: Pattern = Pattern.compile(
        listOf(
            "com.android.browser", "com.android.chrome", "com.brave.browser", "com.brave.browser_beta",
            "com.brave.browser_default", "com.brave.browser_dev", "com.brave.browser_nightly",
            "com.chrome.beta", "com.chrome.canary", "com.chrome.dev", "com.duckduckgo.mobile.android",
            "com.google.android.apps.chrome", "com.google.android.apps.chrome_dev",
            "com.kiwibrowser.browser", "com.microsoft.emmx", "com.opera.android.browser",
            "com.opera.android", "com.opera.browser", "com.opera.browser.beta", "com.opera.mini.native",
            "com.opera.mini.native.beta", "com.opera.touch", "com.sec.android.app.sbrowser",
            "com.sec.android.app.sbrowser.beta", "com.vivaldi.browser", "com.vivaldi.browser.snapshot",
            "com.vivaldi.browser.sopranos", "com.yandex.browser", "org.chromium.chrome",
            "org.mozilla.fennec_aurora", "org.mozilla.firefox", "org.mozilla.firefox_beta",
            "org.mozilla.fenix", "org.mozilla.fenix.nightly", "org.mozilla.focus"
        ).joinToString("|"),
        Pattern.CASE_INSENSITIVE
    )

    /**
     * Entries are regex fragments. ".*launcher.*" matches any package containing "launcher", and
     * "com.coloros.*" matches any package starting with "com.coloros". The app's own package is
     * listed first, so the app ignores itself too. Plain entries need a full match, so
     * "com.textra.beta" is not matched by "com.textra".
     */
    @JvmField
    val systemPackagePattern: Pattern = Pattern.compile(
        listOf(
            packageName, 
            "com.android.launcher", 
            "com.android.settings", 
            ".*messaging.*", 
            ".*launcher.*", 
            "com.google.android.talk", 
            ".*calculator.*", 
            ".*dialer.*",
            "com.android.contacts", 
            "com.android.mms", 
            "com.android.systemui", 
            ".*inputmethod.*", 
            "com.textra",
            "com.coloros.*",
            "com.oppo.usercenter.*",
            "com.google.android.apps.googlevoice",
            "com.samsung.android.contacts",
            "com.google.android.contacts"
        ).joinToString("|"),
        Pattern.CASE_INSENSITIVE
    )

    // Browser package patterns
    val browserPackagePattern: Pattern = Pattern.compile(
        listOf(
            "org.mozilla.focus", "org.mozilla.klar", "org.mozilla.firefox",
            "org.mozilla.firefox_beta", "org.mozilla.fenix", "org.mozilla.fenix.nightly",
            "org.mozilla.fennec_aurora", "com.opera.mini.native",
            "com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser.beta",
            "com.android.chrome", "com.chrome.beta", "com.chrome.canary",
            "com.chrome.dev", "com.google.android.apps.chrome",
            "com.google.android.apps.chrome_dev", "com.microsoft.emmx",
            "com.brave.browser", "com.android.browser", "com.brave.browser_beta",
            "com.brave.browser_default", "com.brave.browser_dev", "com.brave.browser_nightly",
            "com.duckduckgo.mobile.android", "com.kiwibrowser.browser",
            "com.opera.android.browser", "com.opera.android", "com.opera.browser",
            "com.opera.browser.beta", "com.opera.mini.native.beta", "com.opera.touch",
            "com.vivaldi.browser", "com.vivaldi.browser.snapshot", "com.vivaldi.browser.sopranos",
            "com.yandex.browser", "org.chromium.chrome"
        ).joinToString("|"),
        Pattern.CASE_INSENSITIVE
    )

    /**
     * Check if a package is a known browser.
     */
    fun isBrowserPackage(pkgName: String): Boolean {
        // Needs a full match, ignoring case. "COM.ANDROID.CHROME" matches, but
        // "com.android.chrome.extra" does not.
        return browserPackagePattern.matcher(pkgName).matches()
    }

    /**
     * Check if a package matches either of the browser patterns.
     */
    fun isKnownBrowser(pkgName: String): Boolean {
        // Checking both lists catches names that appear in only one of them. For example,
        // "org.mozilla.klar" exists only in browserPackagePattern.
        return browserPattern.matcher(pkgName).matches() || isBrowserPackage(pkgName)
    }

    /**
     * Check if a package is a system app that should be ignored.
     */
    fun isSystemPackage(pkgName: String): Boolean {
        // For example, "com.google.android.inputmethod.latin" matches through the
        // ".*inputmethod.*" entry.
        return systemPackagePattern.matcher(pkgName).matches()
    }

    /**
     * Map of known URL bar IDs for browsers.
     * Key: browser package name
     * Value: URL bar view ID (format: "package:id/view_id")
     */
    val urlBarIds = mapOf(
        "com.android.browser" to "com.android.browser:id/url",
        "com.android.chrome" to "com.android.chrome:id/url_bar",
        "com.brave.browser" to "com.brave.browser:id/url_bar",
        "com.brave.browser_beta" to "com.brave.browser_beta:id/url_bar",
        "com.brave.browser_default" to "com.brave.browser_default:id/url_bar",
        "com.brave.browser_dev" to "com.brave.browser_dev:id/url_bar",
        "com.brave.browser_nightly" to "com.brave.browser_nightly:id/url_bar",
        "com.chrome.beta" to "com.chrome.beta:id/url_bar",
        "com.chrome.canary" to "com.chrome.canary:id/url_bar",
        "com.chrome.dev" to "com.chrome.dev:id/url_bar",
        "com.duckduckgo.mobile.android" to "com.duckduckgo.mobile.android:id/omnibarTextInput",
        "com.google.android.apps.chrome" to "com.google.android.apps.chrome:id/url_bar",
        "com.google.android.apps.chrome_dev" to "com.google.android.apps.chrome_dev:id/url_bar",
        "com.kiwibrowser.browser" to "com.kiwibrowser.browser:id/url_bar",
        "com.microsoft.emmx" to "com.microsoft.emmx:id/url_bar",
        "com.opera.android.browser" to "com.opera.android.browser:id/url_field",
        "com.opera.android" to "com.opera.android:id/url_field",
        "com.opera.browser" to "com.opera.browser:id/url_field",
        "com.opera.browser.beta" to "com.opera.browser.beta:id/url_field",
        "com.opera.mini.native" to "com.opera.mini.native:id/url_field",
        "com.opera.mini.native.beta" to "com.opera.mini.native.beta:id/url_field",
        "com.opera.touch" to "com.opera.touch:id/addressbarEdit",
        "com.sec.android.app.sbrowser" to "com.sec.android.app.sbrowser:id/location_bar_edit_text",
        "com.sec.android.app.sbrowser.beta" to "com.sec.android.app.sbrowser:id/location_bar_edit_text",
        "com.vivaldi.browser" to "com.vivaldi.browser:id/url_bar",
        "com.vivaldi.browser.snapshot" to "com.vivaldi.browser.snapshot:id/url_bar",
        "com.vivaldi.browser.sopranos" to "com.vivaldi.browser.sopranos:id/url_bar",
        "org.chromium.chrome" to "org.chromium.chrome:id/url_bar",
        "org.mozilla.fenix" to "org.mozilla.fenix:id/mozac_browser_toolbar_url_view"
    )
}
