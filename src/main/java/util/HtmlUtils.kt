/*
 * Parses HTML into styled text in legacy mode. A null input is parsed as the empty string, and
 * formatHtml is the same call.
 */
package util

import android.text.Html
import android.text.Spanned

object HtmlUtils {

    @JvmStatic
    fun fromHtml(html: String?): Spanned = Html.fromHtml(html.orEmpty(), Html.FROM_HTML_MODE_LEGACY)

    @JvmStatic
    fun formatHtml(html: String?): Spanned = fromHtml(html)
}
