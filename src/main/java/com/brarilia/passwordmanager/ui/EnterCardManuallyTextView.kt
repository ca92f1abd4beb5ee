/*
 * Full-size, centered white label that ends the hosting Activity with RESULT_OK when tapped. Its
 * text, style and click behavior are set in code rather than from attributes.
 */
package com.brarilia.passwordmanager.ui

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.brarilia.passwordmanager.R

class EnterCardManuallyTextView(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
) : TextView(context, attrs, defStyleAttr) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        configure(attrs)
    }

    private fun configure(attrs: AttributeSet?) {
        layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )
        gravity = Gravity.CENTER
        setText(R.string.enter_card_manually)
        // The text color is set after the appearance, so pure white overrides any color the style
        // brings.
        TextViewCompat.setTextAppearance(this, R.style.White_Bold_H2)
        setTextColor(ContextCompat.getColor(context, R.color.pure_white))
        setOnClickListener { onCloseClicked() }
    }

    private fun onCloseClicked() {
        // The cast requires the view's context to be an Activity and throws otherwise.
        val activity = context as Activity
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
}
