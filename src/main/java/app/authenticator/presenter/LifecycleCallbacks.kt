package app.authenticator.presenter

/**
 * Main tab fragments: MainActivity calls onHostBackPressed on a back press and onHostNavigateUp
 * on navigate up.
 */
interface LifecycleCallbacks {
    fun onHostBackPressed()
    fun onHostNavigateUp()
}
