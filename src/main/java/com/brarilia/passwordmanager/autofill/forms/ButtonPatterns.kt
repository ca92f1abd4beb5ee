package com.brarilia.passwordmanager.autofill.forms

import java.util.regex.Pattern

object ButtonPatterns {
    /**
     * All patterns ignore case, and some mix English and German button wording.
     */
    val signUpPattern = Pattern.compile(
        "sign.*up|register|join|create|neu.*anmelden|registrieren", Pattern.CASE_INSENSITIVE
    )

    /**
     * ".*" allows any text between words, so "Sign me in" matches "sign.*in".
     */
    val loginButtonPattern = Pattern.compile(
        "sign.*in|login|log in|ok", Pattern.CASE_INSENSITIVE
    )

    val genericButtonPattern = Pattern.compile("continue|go", Pattern.CASE_INSENSITIVE)

}
