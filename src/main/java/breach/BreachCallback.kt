package breach

/**
 * Result of a password breach check: either the password was found in a breach, or it was not
 * and is handed back to go on with.
 */
interface BreachCallback {

    fun onBreachDetected()

    fun onPasswordNotBreached(secureObject: Any)

}
