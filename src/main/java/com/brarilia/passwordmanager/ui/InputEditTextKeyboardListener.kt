/*
 * Text input field that calls an optional ActionCallback when the Back key reaches it before the
 * input method handles it.
 */
package com.brarilia.passwordmanager.ui

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import com.google.android.material.textfield.TextInputEditText

class InputEditTextKeyboardListener(
        context: Context, attrs: AttributeSet?, defStyleAttrs: Int
) : TextInputEditText(context, attrs, defStyleAttrs) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Set directly or through setOnEditTextImeBackListener; null means no callback.
     */
    var onImeListener: ActionCallback? = null

    fun setOnEditTextImeBackListener(listener: ActionCallback) {
        onImeListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // fire the callback only for the Back key
        if (event != null && event.keyCode == KeyEvent.KEYCODE_BACK)
            onImeListener?.onAction()

        // The event still goes to super, so normal Back handling continues after the callback.
        return super.onKeyPreIme(keyCode, event)
    }
}
