package app.authenticator.presenter

import androidx.fragment.app.Fragment

/**
 * Classes implementing NavigationHost are able to show fragments and handle navigation.
 */
interface NavigationHost {
    /**
     * Pushes the fragment onto the tab's stack (tabStack), tagged logTag.
     */
    fun showFragment(fragment: Fragment, tabStack: String?, logTag: String)

    fun popTab(tabStack: String)

    /**
     * Called when a tab's root fragment has been created.
     */
    fun onTabRootFragmentCreated()
    fun navigateUp()
    fun clearBackStack()
}
