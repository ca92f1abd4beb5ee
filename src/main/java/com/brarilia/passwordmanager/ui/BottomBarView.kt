/*
 * Card-style bottom toolbar that inflates its icon layout into itself, reads a variant from the
 * XML attributes and, for the Note variant, shows the palette and attachment sections while hiding
 * history. Host screens then wire each icon through the listener setters and drive its selected or
 * enabled look through the state setters. The Account variant keeps the layout's default
 * visibility.
 */
package com.brarilia.passwordmanager.ui

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import com.brarilia.passwordmanager.R
import kotlinx.android.synthetic.main.layout_bottom_bar.view.*

class BottomBarView : CardView {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    // Only this constructor calls setup; the two-argument one delegates here with defStyleAttr 0.
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setup(attrs)
    }

    private fun setup(attrs: AttributeSet?) {
        cardElevation = 20f

        val inflater: LayoutInflater = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater

        // Inflation has to come first, because the container and icon properties below look up
        // children that exist only once the layout is attached.
        inflater.inflate(R.layout.layout_bottom_bar, this, true)

        val type = readBottomBarType(attrs)

        if (type == BottomBarType.Note) {
            palette_container.isVisible = true
            history_container.isVisible = false
        }

        if (type == BottomBarType.Note) {
            attachment_container.isVisible = true
        }
    }

    fun readBottomBarType(attrs: AttributeSet?): BottomBarType {
        attrs?.let {
            val attributes: TypedArray = context.obtainStyledAttributes(
                attrs, R.styleable.BottomBar, 0, 0
            )
            // The first BottomBar attribute is used as an ordinal, so 0 gives Account and 1 gives
            // Note. Any other value falls outside the enum's array.
            val bottom_bar_type = attributes.getInt(0, 0)
            attributes.recycle()

            return BottomBarType.values()[bottom_bar_type]
        }
        // A null AttributeSet, as in code-created views, falls back to Account.
        return BottomBarType.Account
    }

    fun setAddAttachmentClickListener(listener: OnClickListener) {
        // Setting the listener also reveals the attachment section, so an Account bar shows it too
        // once a listener is attached.
        if (attachment_container.visibility == View.GONE) {
            attachment_container.isVisible = true
        }
        ivAttachment.setOnClickListener(listener)
    }

    fun setOnHistoryClickListener(listener: OnClickListener) {
        ivHistory.setOnClickListener(listener)
    }

    fun setHistoryState(state: Int) {
        // Any state other than 4 marks the icon selected. For example, 0 selects it and 4
        // deselects it.
        ivHistory.isSelected = state != 4
    }

    fun setOnTagClickListener(listener: OnClickListener) {
        ivTag.setOnClickListener(listener)
    }

    fun setTagState(state: Int) {
        ivTag.isSelected = state != 4
    }

    fun setOnPaletteClickListener(listener: OnClickListener) {
        ivPalette.setOnClickListener(listener)
    }

    fun setPaletteState(state: Int) {
        ivPalette.isSelected = state != 4
    }

    fun setOnDeleteClickListener(listener: OnClickListener) {
        ivDelete.setOnClickListener(listener)
    }

    fun setDeleteEnable(enable: Boolean) {
        ivDelete.isEnabled = enable
    }

    // Expects a View visibility constant such as View.VISIBLE or View.GONE.
    fun setHistoryVisibility(visibility: Int) {
        history_container.visibility = visibility
    }
}
