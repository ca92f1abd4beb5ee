package app.listener

/**
 * Adds onComplete for listeners that must learn when a run finishes.
 */
interface ExtendedListenerCallback : ListenerCallback {
    fun onComplete()
}
