package com.brarilia.passwordmanager.ui

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AnimationUtils
import android.widget.TextSwitcher
import android.widget.TextView

/**
 * TextSwitcher that shows a code and fades to the next one.
 */
class TextSwitcherView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextSwitcher(context, attrs) {

    init {
        setFactory { TextView(context) }
        inAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
        outAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
    }

    /**
     * Without animation the text is replaced in place.
     */
    fun updateText(text: CharSequence?, animate: Boolean = true) {
        if (animate) setText(text) else setCurrentText(text)
    }

    fun switchText(text: CharSequence?) {
        updateText(text)
    }
}
