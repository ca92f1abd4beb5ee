package app.common.passwords.activity

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import com.brarilia.passwordmanager.R
import com.google.android.material.textfield.TextInputLayout

/**
 * Clears the wrong-password error of the master password field as soon as the user edits it.
 */
class MasterPasswordTextWatcher(private val activity: Activity) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        activity.findViewById<TextInputLayout>(R.id.tilMasterPassword).error = null
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
