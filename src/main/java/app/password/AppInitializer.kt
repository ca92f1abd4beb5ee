/*
 * Gives screens one entry point to password strength; every method ends in
 * PasswordStrengthEvaluator.evaluate.
 */
package app.password

import com.brarilia.passwordmanager.utils.passwordUtils.PasswordStrength
import com.brarilia.passwordmanager.utils.passwordtools.PasswordStrengthEvaluator

/**
 * Password strength for the screens; initialize() loads the estimator's dictionaries ahead of use.
 */
object AppInitializer {

    @JvmStatic
    fun initialize() {
        // Evaluating a throwaway value makes the evaluator do its first-use work now; the result
        // is discarded.
        PasswordStrengthEvaluator.evaluate("init")
    }

    @JvmStatic
    fun getPasswordStrength(password: String): PasswordStrength = PasswordStrengthEvaluator.evaluate(password)

    /**
     * getStrength, strengthOf and evaluate are aliases of getPasswordStrength and give identical
     * results.
     */
    @JvmStatic
    fun getStrength(password: String): PasswordStrength = getPasswordStrength(password)

    @JvmStatic
    fun strengthOf(password: String): PasswordStrength = getPasswordStrength(password)

    @JvmStatic
    fun evaluate(password: String): PasswordStrength = getPasswordStrength(password)
}
