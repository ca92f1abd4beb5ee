package app.listener

/**
 * Adds confirmDiscardChanges, asked for when the edited authenticator has unsaved changes.
 */
interface ExtendedListenerCallback : ListenerCallback {
    fun confirmDiscardChanges()
}
