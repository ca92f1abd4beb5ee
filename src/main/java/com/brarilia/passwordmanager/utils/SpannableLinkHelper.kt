/*
 * Replaces each URL span in a Spannable with a ClickableSpan that calls UrlLauncher.viewUrl with
 * the span's URL. The new span keeps the same range and flags, and the loop finishes before the
 * text is set on the view.
 */
package com.brarilia.passwordmanager.utils

import android.app.Activity
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

object SpannableLinkHelper {

    /**
     * Shows the text in textView with each of its URL spans opened through UrlLauncher.viewUrl
     * from the given activity.
     */
    @JvmStatic
    fun makeLinksOpenInApp(activity: Activity, textView: TextView, text: Spannable) {
        for (span in text.getSpans(0, text.length, URLSpan::class.java)) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            val flags = text.getSpanFlags(span)
            text.removeSpan(span)
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = UrlLauncher.viewUrl(activity, span.url)
            }, start, end, flags)
        }
        textView.text = text
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans, so the
        // links would do nothing.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
