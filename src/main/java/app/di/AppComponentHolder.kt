/*
 * Holds the application's dependency graph and caches the login and session graphs taken from it.
 * init must run first. It builds the graph and registers activity callbacks. Those callbacks
 * secure screens that opt in and attach fragment callbacks. The clear methods post an event on the
 * app bus, then drop the cached graph, so the next getter asks the app component again.
 */
package app.di

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.breach4.BreachDataSource
import app.logout.ClearDataEvent
import app.logout.LogoutEvent
import com.brarilia.passwordmanager.PManagerApplication
import events.AppEventBus
import security.ScreenSecurity
import security.ScreenSecurityAware

object AppComponentHolder {

    /**
     * Reading this before init or setAppComponent throws, because the property is lateinit.
     */
    private lateinit var builtComponent :AppComponent
    fun getAppComponent() = builtComponent
    fun setAppComponent(appComponent : AppComponent) {
        this.builtComponent = appComponent
    }

    /**
     * Filled on the first getLoginComponent call; reset by clearLoginComponent.
     */
    private var cachedLoginComponent: BreachDataSource? = null

    /**
     * Filled on the first getSessionComponent call; reset by clearSessionComponent.
     */
    private var cachedSessionComponent: SessionComponent? = null

    // Property forms of the getters below, for Kotlin callers.
    val appComponent: AppComponent @JvmName("appComponent") get() = getAppComponent()
    val loginComponent: BreachDataSource @JvmName("loginComponent") get() = getLoginComponent()
    val sessionComponent: SessionComponent @JvmName("sessionComponent") get() = getSessionComponent()

    /**
     * The LogoutEvent is posted while the old login graph is still cached.
     */
    fun clearLoginComponent() {
        AppEventBus.getInstance().post(LogoutEvent())
        this.cachedLoginComponent = null
    }

    /**
     * The first call stores the app component's loginComponent, and later calls return that stored
     * value until it is cleared.
     */
    fun getLoginComponent() : BreachDataSource =
        cachedLoginComponent ?: getAppComponent().loginComponent.also {
            cachedLoginComponent = it
        }

    /**
     * This getter is synchronized, so concurrent first calls store a single session graph.
     */
    @Synchronized
    fun getSessionComponent() : SessionComponent = cachedSessionComponent ?: getAppComponent().sessionComponent.also {
        this.cachedSessionComponent = it
    }

    /**
     * Posts ClearDataEvent, then cancels the session scope and closes file storage. With nothing
     * cached, the safe calls skip both steps.
     */
    fun clearSessionComponent() {
        AppEventBus.getInstance().post(ClearDataEvent())
        cachedSessionComponent?.sessionDataRepo?.cancel()
        cachedSessionComponent?.fileRepository?.close()
        this.cachedSessionComponent = null
    }

    /**
     * The graph is built before the callbacks are registered, so any activity created afterwards
     * can already reach it.
     */
    fun init(app: PManagerApplication) {
        setAppComponent(DaggerAppComponent.builder().setApplication(app).build())
        app.registerActivityLifecycleCallbacks(ActivityLifecycleLogger())
    }

    /**
     * Runs for each created activity. Activities implementing ScreenSecurityAware are passed to
     * ScreenSecurity.secure.
     */
    private fun registerCallbacks(activity: Activity) {
        if (activity is ScreenSecurityAware) {
            ScreenSecurity.secure(activity)
        }

        if (activity is FragmentActivity) {
            val fragmentManager = activity.supportFragmentManager
            // Passing true also reports lifecycle events of child fragments, not just top-level
            // ones.
            fragmentManager.registerFragmentLifecycleCallbacks(
                FragmentLifecycleLogger(),
                true
            )
        }
    }

    private class ActivityLifecycleLogger : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(
            activity: Activity,
            savedInstanceState: Bundle?
        ) {
            registerCallbacks(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            /* no-op */
        }

        override fun onActivityResumed(activity: Activity) {
            /* no-op */
        }

        override fun onActivityPaused(activity: Activity) {
            /* no-op */
        }

        override fun onActivityStopped(activity: Activity) {
            /* no-op */
        }

        override fun onActivitySaveInstanceState(
            activity: Activity,
            outState: Bundle
        ) {
            /* no-op */
        }

        override fun onActivityDestroyed(activity: Activity) {
            /* no-op */
        }
    }

    /**
     * onFragmentCreated is overridden with an empty body, so creating a fragment triggers no
     * action.
     */
    private class FragmentLifecycleLogger : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentCreated(
            fm: FragmentManager,
            f: Fragment,
            savedInstanceState: Bundle?
        ) {
        }
    }
}
