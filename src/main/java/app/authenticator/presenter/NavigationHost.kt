package app.authenticator.presenter

import androidx.fragment.app.Fragment

/**
 * Classes implementing NavigationHost are able to show fragments and handle navigation.
 */
interface NavigationHost {
    /**
     * Takes separate tags for the fragment itself and its back stack entry.
     */
    fun showFragment(fragment: Fragment, tag: String, backStackTag: String)

    fun setTitle(title: String)

    fun handleBackPressed()
    fun navigateUp()
    fun clearBackStack()
}
