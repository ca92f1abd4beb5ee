package breach

/**
 * Listener for the start of a check and for its result, which may be null.
 */
interface BreachCallback {

    fun onStarted()

    fun onResult(result: Any?)

}
