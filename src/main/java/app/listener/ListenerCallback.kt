package app.listener

import app.authenticator.model.Authenticator2

/**
 * Reports a listing's lifecycle: start, item additions and removals, and errors.
 */
interface ListenerCallback {
    fun onStarted()
    fun onItemAdded(item: Authenticator2)
    fun onError(message: String?)
    fun onItemRemoved(item: Authenticator2)
}
