package validation

import android.util.Patterns

object EmailValidator {

    /** Syntax check only, by Android's e-mail address pattern. */
    @JvmStatic
    fun isValidEmail(email: CharSequence): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
