/*
 * Supplies a static factory for an Intent whose action and target package are each built by
 * joining string fragments with no separator.
 */
package app.intent

import android.content.Intent

class ServiceIntents {
    companion object {

        @JvmStatic
        fun createServiceIntent(): Intent {
            return Intent(
                // the intent action, joined from pieces
                arrayOf(
                    "co", "m", ".", "a",
                    "ndro", "i", "d.v", "end", "i", "ng.", "b", "il",
                    "li", "ng", ".", "I", "nAp", "pB", "il", "lin", "gS",
                    "er", "v", "i", "ce.", "B", "I", "ND",
                ).joinToString(""),
            ).apply {
                // setPackage limits resolution of the intent to the one package named by the
                // joined fragments.
                setPackage(
                    listOf("c", "om.", "an", "dr", "oi", "d.ve", "n", "d", "i", "ng").joinToString(""),
                )
            }
        }
    }
}
