/*
 * Scores a password with one Zxcvbn instance, built lazily on first use and reused, then turns the
 * score into a PasswordStrength level.
 */
package com.brarilia.passwordmanager.utils.passwordtools

import com.brarilia.passwordmanager.utils.passwordUtils.PasswordStrength
import com.nulabinc.zxcvbn.Zxcvbn

object PasswordStrengthEvaluator {

    private val zxcvbn by lazy { Zxcvbn() }

    @JvmStatic
    fun evaluate(password: String): PasswordStrength =
        PasswordStrength.fromScore(zxcvbn.measure(password).score)
}
