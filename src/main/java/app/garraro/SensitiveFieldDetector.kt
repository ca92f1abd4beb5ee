package app.garraro

import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.View
import android.widget.TextView
import com.facebook.appevents.codeless.internal.ViewHierarchy
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

/**
 * Detects text fields that are likely to hold sensitive data, based on their input type or content.
 */
object SensitiveFieldDetector {

    /**
     * Determines whether the view has a purpose that suggests that it contains
     * "sensitive" data (e.g. a password field).
     *
     * @return true if the view is any sensitive field type (e.g. password field)
     */
    @JvmStatic
    fun isSensitiveField(view: View): Boolean {
        // While CrashShieldHandler reports this class as crashing, detection is skipped and every view
        // counts as not sensitive.
        if (CrashShieldHandler.isObjectCrashing(SensitiveFieldDetector::class.java)) {
            return false
        }
        return try {
            if (view is TextView) {
                // The checks short-circuit: the first true result ends evaluation, so later
                // checks, including the text-reading ones, may not run.
                with(this) {
                    (isPasswordField(view) ||
                            isCreditCardNumber(view) ||
                            isPersonName(view) ||
                            isPostalAddress(view) ||
                            isPhoneNumber(view) ||
                            isEmailAddress(view)
                            )
                }
            } else {
                false
            }
        } catch (e: Throwable) {
            // Any failure is reported to CrashShieldHandler and treated as not sensitive; it never reaches
            // the caller.
            CrashShieldHandler.handleThrowable(e, SensitiveFieldDetector::class.java)
            false
        }
    }

    /**
     * Checks the Luhn algorithm to determine whether the view contains a valid credit card number.
     *
     * Note: Valid means that it zero-sums with the Luhn algorithm and has a length of 12-19 chars
     */
    fun isCreditCardNumber(view: TextView): Boolean {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return false
        }
        return try {
            // Whitespace is removed first, so "4111 1111 1111 1111" counts as 16 digits.
            val text = ViewHierarchy.getTextOfView(view).replace("\\s".toRegex(), "")

            /* Luhn algo checks if the number is valid */
            val length = text.length
            if (length !in 12..19) {
                return false
            }
            var sum = 0
            var alternate = false
            // Walks from the rightmost digit and doubles every second digit. For example,
            // 4111111111111111 sums to 30, which passes.
            for (i in length - 1 downTo 0) {
                val c = text[i]
                // Any non-digit character, such as a dash, rejects the whole text.
                if (!Character.isDigit(c)) {
                    return false
                }
                var n = c.digitToInt()
                if (alternate) {
                    n *= 2
                    if (n > 9) {
                        // For doubled values from 10 to 18 this equals the digit sum, so 14
                        // becomes 5.
                        n = n % 10 + 1
                    }
                }
                sum += n
                alternate = !alternate
            }
            sum % 10 == 0 // luhn algo
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, this)
            false
        }
    }

    /**
     * Checks whether the [TextView] is for Email Addresses.
     *
     * @return true if the view is considered to be a email field, false otherwise
     */
    fun isEmailAddress(view: TextView): Boolean {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return false
        }
        return try {
            // Only an inputType exactly equal to this variation matches here. Otherwise the text
            // itself is checked.
            if (view.inputType == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
                true
            } else {
                val text = ViewHierarchy.getTextOfView(view)
                // Null or empty text is never an email, and non-empty text must match the whole
                // pattern.
                text != null && text.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(text).matches()
            }
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, this)
            false
        }
    }

    /**
     * Checks whether the [TextView] is for displaying passwords, i.e. whether text is secured or not.
     *
     * @return true if the view is considered to be secured (hidden) when displayed, false otherwise
     */
    fun isPasswordField(view: TextView): Boolean {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return false
        }
        return try {
            if (view.inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                true
            } else {
                // A masking transformation also marks the field as a password, whatever its
                // inputType.
                view.transformationMethod is PasswordTransformationMethod
            }
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, this)
            false
        }
    }

    /**
     * Checks whether the [TextView] is for person names.
     *
     * @return true if the input type of the view is a person name, false otherwise
     */
    fun isPersonName(view: TextView): Boolean {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return false
        }
        return try {
            view.inputType == InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, this)
            false
        }
    }

    /**
     * Checks whether the user is presented with a phone-like text-keypad for input.
     *
     * @return true if the view is presented with a virtual phone keyboard, false otherwise
     */
    fun isPhoneNumber(view: TextView): Boolean {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return false
        }
        return try {
            // The whole inputType must equal this value, with no extra flags.
            view.inputType == InputType.TYPE_CLASS_PHONE
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, this)
            false
        }
    }

    /**
     * Checks whether the [TextView] is for postal addresses.
     *
     * @return true if the input type of the view is a postal address, false otherwise
     */
    fun isPostalAddress(view: TextView): Boolean {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return false
        }
        return try {
            view.inputType == InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, this)
            false
        }
    }

}
