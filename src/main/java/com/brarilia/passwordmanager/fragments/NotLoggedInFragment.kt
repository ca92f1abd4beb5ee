/*
 * Screen shown when no user is logged in. It inflates its layout, puts a bold version of the
 * not-logged-in string into the title, and its button asks the host activity to restart from the
 * splash screen.
 */
package com.brarilia.passwordmanager.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.utils.makeBold

class NotLoggedInFragment : BaseTitledFragment() {

    companion object {
        fun newInstance(): NotLoggedInFragment = NotLoggedInFragment()
    }

    private fun onOpenAppClick(view: View) {
        activityCallback?.restartFromSplash()
    }

    override val shouldShowBackButton: Boolean = true
    override var titleRes: Int = 2131887465
    override fun onCreateView(
        layoutInflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return layoutInflater.inflate(2131558579, parent, false)
    }

    /**
     * requireView() returns the view here because onCreateView has already returned the inflated
     * layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (requireView().findViewById<View>(R.id.tvTitle) as TextView).text =
            getString(R.string.you_are_not_logged_in)
                .makeBold()
        requireView().findViewById<View>(R.id.btnOpenApp).setOnClickListener { this.onOpenAppClick(it) }
    }

}
