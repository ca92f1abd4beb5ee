/*
 * Formats a card number as the user types, drawing gaps between digit groups without inserting
 * characters into the text. onTextChanged detects the card brand once more than four characters
 * are present and reports its icon through iconRes. afterTextChanged runs after it in the same
 * edit, caps the length and lays CardSpacingSpan over the last digit of each group. American
 * Express gets a 4-6-5 pattern and every other brand gets groups of four.
 */
package card.input

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.text.style.ReplacementSpan
import android.widget.EditText
import android.widget.TextView
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.wallet.cardValidator.CardEnum
import com.brarilia.passwordmanager.wallet.cardValidator.CardValidator

/**
 * iconRes receives the detected brand's drawable id, null when detection finds no brand, or the
 * placeholder drawable after a reset.
 */
internal class CardNumberFormatter(
        editText: EditText,
        var iconRes: (Int?) -> Unit
) : TextWatcher {

    /**
     * Extra pixel width each gap adds, taken from the width of "x" in the view's paint.
     */
    var spaceWidth = 0
    /**
     * Once detected, this stays set until a deletion leaves two characters.
     */
    var cardType: CardEnum? = null

    // true while the spans are being applied
    var formatting = false

    init {
        updateSpaceWidth(editText)
    }

    override fun afterTextChanged(editable: Editable?) {
        // Stays true while applySpans runs, including its truncating replace, which calls this
        // watcher again; the nested call finds the text within maxLength and makes no further
        // replace.
        formatting = true
        editable?.let {
            this.applySpans(it, spaceWidth)
        }
        formatting = false
    }

    fun updateSpaceWidth(view: TextView, multiplier: Float = 1f) {
        // The width is truncated toward zero, so a 7.6 px "x" gives a 7 px gap at multiplier 1.
        spaceWidth = (view.paint.measureText("x") * multiplier).toInt()
    }

    fun applySpans(editable: Editable, spaceWidth: Int, maxLength: Int = 19) {

        var length = editable.length
        // Old gap spans are removed first so that running this again never stacks two gaps on one
        // digit.
        editable.getSpans(0, editable.length, CardSpacingSpan::class.java).forEach {
            editable.removeSpan(it)
        }
        // Characters past index maxLength are cut, so at most 19 remain; when the length is
        // exactly maxLength the replace changes nothing.
        if (maxLength > 0) {
            if (length > maxLength - 1) {
                editable.replace(maxLength, length, "")
                length = editable.length
            }
        }

        // For American Express, gaps follow the 4th and 10th digits (indexes 3 and 9), each only
        // once a later digit exists.
        if (cardType == CardEnum.AmericanExpress) {
            if (length > 4) {
                editable.setSpan(
                        CardSpacingSpan(spaceWidth),
                        3,
                        4,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            if (length > 10) {
                editable.setSpan(
                        CardSpacingSpan(spaceWidth),
                        9,
                        10,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        } else {
            // A gap follows every 4th digit that has a digit after it: 16 digits give (16-1)/4 = 3
            // gaps at indexes 3, 7 and 11; 4 digits give 3/4 = 0, an empty range, so no gap.
            for (i in 1..((length - 1) / 4)) {
                editable.setSpan(
                        CardSpacingSpan(spaceWidth),
                        i * 4 - 1,
                        i * 4,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Detection runs only while cardType is null, so a detection that finds no brand is
        // retried on each later change.
        if (s != null && s.length > 4 && cardType == null) {
            CardValidator(s.toString()).detectCardEnum().let {
                cardType = it
                iconRes(it?.iconRes)
            }
        }

        // A deletion that leaves two characters clears the brand, so the next input longer than
        // four characters is detected afresh.
        if (before > count) {
            if (s != null && s.length == 2) {
                cardType = null
                iconRes(R.drawable.credit_cart_placeholder_periwinkle)
            }
        }
    }

    class CardSpacingSpan(val width: Int) : ReplacementSpan() {
        override fun draw(
                canvas: Canvas,
                text: CharSequence?,
                start: Int,
                end: Int,
                x: Float,
                top: Int,
                y: Int,
                bottom: Int,
                paint: Paint
        ) {

            canvas.drawText(text ?: "", start, end, x, y.toFloat(), paint)
        }

        /**
         * The reported width is the characters' widths, each truncated to whole pixels, plus
         * width; draw paints the characters at x, so the extra width shows as blank space after
         * them.
         */
        override fun getSize(
                paint: Paint,
                text: CharSequence?,
                start: Int,
                end: Int,
                fm: Paint.FontMetricsInt?
        ): Int {
            var wid = width
            val widths = FloatArray(end - start)
            paint.getTextWidths(text, start, end, widths)
            for (i in widths.indices)
                wid += widths[i].toInt()
            return wid
        }

    }

}
