/*
 * Base fragment with an optional navigation host and a view cache keyed by Int, emptied in
 * onDestroyView so cached views go with the fragment's view.
 */
package com.brarilia.passwordmanager.main

import android.view.View
import androidx.fragment.app.Fragment
import app.authenticator.presenter.NavigationHost

open class BaseMainFragment : Fragment() {
    var navigator: NavigationHost? = null
    protected val viewCache: MutableMap<Int, View> = mutableMapOf()

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
    }
}
