/*
 * Color swatch with a check mark, inflated from a layout. Setting color tints the swatch
 * background through IconUtils, and setting picked shows or hides the check mark. Both properties
 * start from XML attributes read in the constructor.
 */
package com.brarilia.passwordmanager.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.utils.IconUtils

class ColorRadioButton : LinearLayout {
    /**
     * Fallback used when the XML gives no color.
     */
    private val defaultColor = ContextCompat.getColor(context, R.color.secondary_S40_blue)
    private var colorView: View? = null
    private var checkMark: View? = null

    @ColorInt
    var color: Int = defaultColor
        set(value) {
            IconUtils.setDrawableColor(colorView?.background, value)
            field = value
        }

    /**
     * Initial values skip the setters, so the constructor assigns both properties again to apply
     * them to the views.
     */
    var picked: Boolean = false
        set(value) {
            checkMark?.visibility = if (value) View.VISIBLE else View.GONE
            field = value
        }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_color_radiobutton, this, true)
        colorView = findViewById(R.id.color_view) as View
        checkMark = findViewById(R.id.check_mark) as View

        val a = context.obtainStyledAttributes(attrs, R.styleable.ColorRadioButton)

        // Assigned after findViewById, so the setters tint the swatch and set the check mark
        // immediately.
        color = a.getColor(0, defaultColor)
        picked = a.getBoolean(1, false)

        a.recycle()
    }
}
