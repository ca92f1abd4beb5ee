/*
 * Adds to the main fragment base an optional account action listener that subclasses may override
 * or assign.
 */
package com.brarilia.passwordmanager.accounts.fragments

import com.brarilia.passwordmanager.main.BaseMainFragment
import listener.ChangeListener

abstract class BaseAccountsFragment: BaseMainFragment() {
    open var accountActionListener: ChangeListener? = null

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
