/*
 * Text view that rates a password with PasswordStrengthEvaluator and shows the result's label and
 * colour. attachToEditText registers a watcher that rates the text again after each edit and then
 * notifies the optional StrengthCallback. It also rates the input's current text once at once.
 * attachInput and bindInput behave the same way, and setPassword rates a value without an input.
 */
package com.brarilia.passwordmanager.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import androidx.appcompat.widget.AppCompatTextView
import com.brarilia.passwordmanager.utils.passwordtools.PasswordStrengthEvaluator

/**
 * Shows the strength label of a password in the strength's colour. Attached to an input, it
 * follows every text change; an empty password shows nothing.
 */
class PasswordStrengthIndicator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    interface StrengthCallback {
        fun onPasswordStrengthChanged()
    }

    interface OnPasswordStrengthChangedListener {
        fun onPasswordStrong()
    }

    private var strengthCallback: StrengthCallback? = null

    fun setPasswordStrengthChangedListener(callback: StrengthCallback?) {
        strengthCallback = callback
    }

    fun attachToEditText(input: EditText) {
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null Editable is rated as an empty password, which clears the label.
                updatePasswordStrength(s?.toString() ?: "")
                // The callback fires after the label is updated, so a listener reading the text
                // sees the new rating.
                strengthCallback?.onPasswordStrengthChanged()
            }
        })
        // Rates text already in the input, because the watcher only reacts to later changes.
        setPassword(input.text.toString())
    }

    fun attachInput(input: EditText) = attachToEditText(input)

    fun bindInput(input: EditText) = attachToEditText(input)

    fun setPassword(password: String) = updatePasswordStrength(password)

    fun updatePasswordStrength(password: String) {
        if (password.isEmpty()) {
            resetStrength()
            return
        }
        val strength = PasswordStrengthEvaluator.evaluate(password)
        text = strength.getLabel(context)
        setTextColor(strength.getColor(context))
    }

    fun resetStrength() {
        text = ""
    }
}
