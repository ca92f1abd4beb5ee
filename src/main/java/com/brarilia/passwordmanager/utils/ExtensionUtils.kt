/*
 * Helpers for JSON arrays, LiveData, domain strings, bold text, account partitioning, toasts,
 * fragment swaps and click throttling. Most are Kotlin extensions. Their Java-facing copies,
 * either top-level functions renamed with @JvmName or members of ExtensionUtils, only delegate to
 * the extension, so behavior lives in one place.
 */
package com.brarilia.passwordmanager.utils

import app.account.VaultAccount
import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.net.DomainNormalizer
import app.net.HostExtractor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Compares each element with equals, so only a String equal to key matches, and a number 5 does
 * not match "5". Returns the first matching index, or null for no match or an empty array.
 */
fun JSONArray.indexOfJsonValue(key: String): Int? {
    for (i in 0 until this.length()) {
        if (this.get(i) == key) {
            return i
        }
    }
    return null
}

/**
 * The observer removes itself before calling the callback, so the callback runs at most once, even
 * if it sets a new value on the same LiveData.
 */
fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, observer: (T) -> Unit) {
    observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            removeObserver(this)
            observer(value)
        }
    })
}

/**
 * Splits on dots and reverses the parts, so "mail.example.com" becomes "com.example.mail". Falls
 * back to that reversed string when DomainNormalizer yields null.
 */
fun reverseDomain(domain: String): String {
    val reversed = domain.split(".")
        .reversed()
        .joinToString(".")

    return DomainNormalizer.getTopPrivateDomain(reversed) ?: reversed
}

/**
 * The extension below also compiles to a static makeBold(String), so this overload needs a
 * different JVM name to avoid a signature clash.
 */
@JvmName("makeBoldText")
fun makeBold(text: String): SpannableStringBuilder = text.makeBold()

fun String.makeBold(): SpannableStringBuilder {
    return SpannableStringBuilder(this).apply {
        // The span covers the whole text, and INCLUSIVE_INCLUSIVE makes text later inserted at
        // either edge bold too.
        setSpan(StyleSpan(Typeface.BOLD), 0, this.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
    }
}

/**
 * Empty and malformed input both give an empty array, so callers cannot tell them apart.
 */
fun String.parseJsonArray(): JSONArray {
    if (length == 0) {
        return JSONArray()
    }

    return try {
        JSONArray(this)
    } catch (e: JSONException) {
        JSONArray()
    }
}

/**
 * The helpers callers reach as ExtensionUtils.fn().
 */
object ExtensionUtils {

    /**
     * Only JSONException is swallowed, and effects made before the throw are kept; other
     * exceptions propagate.
     */
    fun invokeSafely(json: JSONObject, function: (JSONObject) -> Unit) {
        try {
            function(json)
        } catch (e: JSONException) {
            //ignore
        }
    }

    /**
     * Returns matched accounts first and leftovers second. With host "login.example.com" and list
     * entry "example.com" there is no match, because only the list entry may be the longer name.
     * An empty domainsList sends every account to leftover.
     */
    fun partitionByDomains(list: List<VaultAccount>, domainsList: List<String>): Pair<List<VaultAccount>, List<VaultAccount>> {
        val partFound: MutableList<VaultAccount> = ArrayList()
        val partLeftover: MutableList<VaultAccount> = ArrayList()

        outer@ for (account in list) {

            val accountDomain = HostExtractor.extractHost(account.domain)

            if (accountDomain.isNotBlank()) {
                for (domainInList in domainsList) {
                    // Exact or subdomain test: host "example.com" matches list entry "login.example.com".
                    // Accounts with a blank host always go to the leftover list, and both lists keep
                    // the input order.
                    if (domainInList == accountDomain || domainInList.endsWith(".$accountDomain")) {
                        partFound.add(account)
                        // Skipping to the next account keeps a matched account out of leftover,
                        // and adds it only once even if several list entries match.
                        continue@outer
                    }
                }
            }

            partLeftover.add(account)
        }
        return partFound to partLeftover
    }

    fun makeBold(text: String): SpannableStringBuilder = text.makeBold()
}

fun Context.showToast(resId: Int) {
    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
}

fun Context.showToastOnMainThread(resId: Int) {
    // Posting to the main looper lets background threads call this. The toast appears later, and
    // the Context is held until then.
    Handler(Looper.getMainLooper()).post { showToast(resId) }
}

fun AppCompatActivity.replaceFragment(containerId: Int, fragment: Fragment, tag: String? = null) {
    // Commits even after the activity saved its state, without throwing, but the change may be
    // lost when that state is restored.
    supportFragmentManager.beginTransaction().replace(containerId, fragment, tag).commitAllowingStateLoss()
}

@JvmName("replaceFragmentIn")
fun replaceFragment(activity: AppCompatActivity, containerId: Int, fragment: Fragment, tag: String? = null) =
    activity.replaceFragment(containerId, fragment, tag)

/** Clicks within a second of the last handled one are dropped. */
fun View.setThrottledClickListener(intervalMillis: Long = 1000L, action: (View) -> Unit) {
    // Each call keeps its own timestamp. With the 1000 ms default, clicks at 5000, 5600 and 6000
    // ms run, are dropped, and run.
    var lastClick = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        // Dropped clicks do not move lastClick, so steady fast tapping still fires once per
        // interval.
        if (now - lastClick >= intervalMillis) {
            lastClick = now
            action(it)
        }
    }
}
