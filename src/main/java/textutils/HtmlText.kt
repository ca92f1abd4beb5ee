package textutils

import android.text.Spanned
import util.HtmlUtils

/** This string read as HTML. */
fun String.fromHtml(): Spanned = HtmlUtils.fromHtml(this)
