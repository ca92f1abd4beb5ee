/*
 * Login form that fills username, email, password and username-or-email fields. A button counts as
 * submit when its text matches the login pattern, or the generic continue/go pattern once the form
 * is known to hold login fields.
 */
package com.brarilia.passwordmanager.autofill.forms

import android.annotation.TargetApi
import android.os.Build
import com.brarilia.passwordmanager.autofill.FieldFlags
import com.brarilia.passwordmanager.autofill.formElements.ClickableFormElement
import com.brarilia.passwordmanager.autofill.formElements.Field

@TargetApi(Build.VERSION_CODES.P)
class LoginForm(
    fields: List<Field>,
    buttons: List<ClickableFormElement>
) : Form(fields, buttons) {

    override fun isSubmitButton(button: ClickableFormElement): Boolean {
        if (button.matchesText(ButtonPatterns.loginButtonPattern)) {
            return true
        }

        // loginFields may be read here while the base constructor is still choosing the button.
        if (loginFields == true
            && button.matchesText(ButtonPatterns.genericButtonPattern)
        ) {
            return true
        }
        return false
    }

    /**
     * A new mask is built on each read; it selects fields with any of the four login-related flag
     * bits.
     */
    override val fillMask: Int
        get() {
            return FieldFlags.username() or FieldFlags.email() or FieldFlags.password() or FieldFlags.usernameOrEmail()
        }
    override val saveMask: Int
        get() = 25

    // Computed once from the fill fields and cached.
    var loginFields: Boolean? = null
        get() {
            if (field == null) {
                var username = false
                var email = false
                var password = false
                var usernameOrEmail = false
                for (formField in fillFields) {
                    // Only the first matching branch counts for each field, so a field carrying
                    // both username and password flags sets only username.
                    when {
                        formField.hintFlags.and(FieldFlags.username()) == FieldFlags.username() -> {
                            username = true
                        }
                        formField.hintFlags.and(FieldFlags.email()) == FieldFlags.email() -> {
                            email = true
                        }
                        formField.hintFlags.and(FieldFlags.password()) == FieldFlags.password() -> {
                            password = true
                        }
                        formField.hintFlags.and(FieldFlags.usernameOrEmail()) == FieldFlags.usernameOrEmail() -> {
                            usernameOrEmail = true
                        }
                    }
                }
                // True when some fill field carries the full username, email or password flag; a
                // field with only the username-or-email flag never makes this true on its own.
                field = password || username || email || (usernameOrEmail && password)
            }

            return field
        }
        private set

    /**
     * A null loginFields counts as false here.
     */
    fun isLoginForm() = loginFields == true
}
