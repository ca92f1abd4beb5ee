package inject

import dagger.android.DispatchingAndroidInjector

/**
 * Implemented by the Application: hands out the injector for broadcast receivers.
 */
interface ScreenSecurityAware {
    fun broadcastReceiverInjector(): DispatchingAndroidInjector<Any>
}
