/*
 * Titled field whose value view is an EditText built in createValueView, so members that touch
 * etInput need that to have run first. Focus changes on the input highlight the title and, on
 * focus loss, notify the registered listener. setEnabled makes the field read-only and back again
 * by saving and restoring the hint and, for non-password fields, the key listener and input type.
 * Password fields feed their text to the strength indicator when attached to a window.
 */
package com.brarilia.passwordmanager.ui.textView

import android.content.Context
import android.text.InputFilter
import android.text.TextWatcher
import android.text.method.KeyListener
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.callback.TitledEditTextListener
import card.input.ExpiryDateFormatter
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.ui.PasswordStrengthIndicator
import com.brarilia.passwordmanager.utils.IconUtils

class TitledEditText : TitledTextView {
    private lateinit var etInput: EditText
    private var focusListener: TitledEditTextListener? = null
    private var savedHint: CharSequence? = null
    private var hintCleared = false
    private var savedKeyListener: KeyListener? = null
    private var savedInputType = 0

    val selectionStart
        get() = etInput.selectionStart
    val selectionEnd
        get() = etInput.selectionEnd

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)
    val editText: EditText get() = etInput
    override fun getTextView(): TextView = etInput

    override fun onAttachedToWindow() {
        // An enabled password field also links the indicator to the input and registers this view
        // for strength changes; a disabled one only shows the strength of its current text.
        if (isPassword()) {
            if (isEnabled) {
                findViewById<PasswordStrengthIndicator>(R.id.strengthIndicator)
                    .setPassword(etInput.text.toString())
                findViewById<PasswordStrengthIndicator>(R.id.strengthIndicator).attachInput(etInput)
                findViewById<PasswordStrengthIndicator>(R.id.strengthIndicator).setPasswordStrengthChangedListener(this)
            } else {
                findViewById<PasswordStrengthIndicator>(R.id.strengthIndicator)
                    .setPassword(etInput.text.toString())
            }
        }
        super.onAttachedToWindow()
    }

    override fun createValueView(context: Context, hint: String?, inputType: Int, maxLength: Int, imeOptions: Int, gravity: Int, background: Int): View {
        etInput = (View.inflate(context, R.layout.component_edit_text_view, null)) as EditText
        etInput.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        etInput.hint = hint
        etInput.inputType = inputType
        etInput.imeOptions = imeOptions
        etInput.nextFocusDownId = gravity
        // Caps typed or pasted text at maxLength characters.
        etInput.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
        etInput.setOnFocusChangeListener { view: View, hasFocus: Boolean ->  handleFocusChange(this, view, hasFocus)}
        val id = background
        if (id != 0) {
            etInput.background = IconUtils.getDrawableById(context, id)
        }
        // For month/year fields, ExpiryDateFormatter watches every text change.
        if (isMmYyDateFormat()) {
            etInput.addTextChangedListener(ExpiryDateFormatter(etInput))
        }

        return etInput
    }

    override fun togglePasswordVisibility() {
        super.togglePasswordVisibility()
        // Puts the caret after the last character once the superclass has switched visibility.
        etInput.setSelection(etInput.length())
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        if (!isEnabled) {
            etInput.clearFocus()
            etInput.isSelected = false
        }
        etInput.isEnabled = enabled
        etInput.setTextColor(IconUtils.getColorById(context, R.color.secondary_333333))
        if (!enabled) {
            // The flag makes only the first disable save the hint, so a second disable does not
            // save the empty hint over it.
            if (!hintCleared) {
                savedHint = etInput.hint
                hintCleared = true
            }
            etInput.hint = ""
            if (!isPassword()) {
                // Saved only when a listener is present, so repeated disables keep the first one;
                // a null key listener makes the text uneditable.
                if (etInput.keyListener != null) {
                    savedKeyListener = etInput.keyListener
                    savedInputType = etInput.inputType
                }
                etInput.keyListener = null
            }
        } else {
            if (hintCleared) {
                etInput.hint = savedHint
                hintCleared = false
            }
            // setRawInputType restores the saved type without replacing the key listener just set,
            // and clearing the saved listener makes later enables skip this block.
            savedKeyListener?.let {
                etInput.keyListener = it
                etInput.setRawInputType(savedInputType)
                savedKeyListener = null
            }
        }
    }

    private fun handleFocusChange(textEdit: TitledEditText, view: View, hasFocus: Boolean) {
        textEdit.setFocus(hasFocus)
    }

    fun setFocus(hasFocus: Boolean) {
        findViewById<TextView>(R.id.tvTitle).isSelected = hasFocus
        if (!hasFocus) {
            // Called only on focus loss, passing this view to the listener's apply.
            focusListener?.apply(this)
        }
    }

    fun setFocusListener(focusListener: TitledEditTextListener) {
        this.focusListener = focusListener
    }

    fun setInputWatcher(watcher: TextWatcher) {
        etInput.addTextChangedListener(watcher)
    }

    fun setSelection(position: Int) {
        etInput.setSelection(position)
    }

    fun isInputFocused() = etInput.isFocused

    fun removeInputWatcher(watcher: TextWatcher) {
        etInput.removeTextChangedListener(watcher)
    }

    /**
     * Same effect as setInputWatcher, since both add; removeInputWatcher detaches a watcher added
     * by either.
     */
    fun setTextWatcher(watcher: TextWatcher) {
        etInput.addTextChangedListener(watcher)
    }
}
