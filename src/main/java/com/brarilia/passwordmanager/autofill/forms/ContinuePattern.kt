/*
 * Holds the case-insensitive continue or go button pattern used by OTP forms.
 */
package com.brarilia.passwordmanager.autofill.forms

import java.util.regex.Pattern

object ContinuePattern {
    val pattern: Pattern = Pattern.compile("continue|go", Pattern.CASE_INSENSITIVE)
}
