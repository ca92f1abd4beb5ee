package app.authenticator.presenter

/**
 * Implementers receive resume and pause notifications; nothing here enforces their order.
 */
interface LifecycleCallbacks {
    fun onResumed()
    fun onPaused()
}
