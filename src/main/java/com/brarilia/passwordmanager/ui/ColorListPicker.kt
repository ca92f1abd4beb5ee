/*
 * Horizontal row of color swatches inflated from a layout. Each ColorRadioButton child is
 * collected in order, and clicking one makes it the picked swatch and reports its color to
 * selectionListener. selectedIndex tracks the picked swatch, so the previous one can be unpicked.
 * It is also saved to and restored from a Bundle across instance-state changes.
 */
package com.brarilia.passwordmanager.ui

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import com.brarilia.passwordmanager.R

class ColorListPicker : LinearLayout {

    /**
     * Filled once in the constructor in child order, so a position here matches selectedIndex.
     */
    private val radioButtons = mutableListOf<ColorRadioButton>()
    var selectionListener: ((color: Int) -> Unit)? = null
    private var selectedIndex = 0

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_color_list_picker, this, true)
        orientation = HORIZONTAL
        val n = childCount
        for (i in 0..n) {
            val view = getChildAt(i)
            if (view is ColorRadioButton) {
                radioButtons.add(view)
                // Only ColorRadioButton children are counted, so this index skips any other views
                // and is captured per button for its click handler.
                val index = radioButtons.size - 1
                view.setOnClickListener { onColorClicked(index, view) }
            }
        }
    }

    private fun onColorClicked(
        radioButtonIndex: Int, colorRadioButton: ColorRadioButton
    ) {
        // The selection is updated before the listener runs, so the listener already sees the new
        // picked state.
        setSelection(radioButtonIndex)
        selectionListener?.invoke(colorRadioButton.color)
    }

    /**
     * Picks every button whose color matches. It moves selectedIndex to a matching button and
     * never calls the listener.
     */
    fun setColor(@ColorInt color: Int) {
        radioButtons.forEachIndexed { i, it ->
            it.picked = it.color == color
            if (it.picked) selectedIndex = i
        }
    }

    private fun setSelection(index: Int) {
        if (index in 0..radioButtons.size) {
            // Unpicks the previously recorded swatch before picking the new one and storing its
            // index.
            radioButtons[selectedIndex].picked = false
            radioButtons[index].picked = true
            selectedIndex = index
        }
    }

    fun setListener(listener: (color: Int) -> Unit) {
        // Equivalent to assigning selectionListener directly.
        selectionListener = listener
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            // Reads the index written under the same key by onSaveInstanceState, then passes the
            // wrapped parent state to super.
            setSelection(state.getInt("selection_extra"))
            @Suppress("DEPRECATION") super.onRestoreInstanceState(state.getParcelable("superState"))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        // Wraps the parent's state together with selectedIndex in one Bundle, so
        // onRestoreInstanceState can unpack both.
        val bundle = Bundle()
        @Suppress("DEPRECATION") bundle.putParcelable("superState", super.onSaveInstanceState())
        bundle.putInt("selection_extra", selectedIndex)
        return bundle
    }
}
