package app.authenticator.presenter

/**
 * Main tab fragments: MainActivity calls onPause2 on a back press and onResume3 on navigate up.
 */
interface LifecycleCallbacks {
    fun onPause2()
    fun onResume3()
}
