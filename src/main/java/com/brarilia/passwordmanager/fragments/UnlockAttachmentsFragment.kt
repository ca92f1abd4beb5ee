/*
 * Prompt with two buttons. The open button asks the host activity to open its main screen. The
 * not-now button calls the host's onReset. The layout and title text come from raw resource IDs,
 * and the title is shown in bold.
 */
package com.brarilia.passwordmanager.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.utils.makeBold

class UnlockAttachmentsFragment : BaseTitledFragment() {

    companion object {
        fun newInstance(): UnlockAttachmentsFragment = UnlockAttachmentsFragment()
    }

    /**
     * Both click handlers do nothing once the fragment is detached, because activityCallback is
     * then null.
     */
    private fun onOpenAppClick(view: View) {
        activityCallback?.openMainScreen()
    }

    private fun onNotNowClick(view: View) {
        activityCallback?.onReset()
    }

    override val shouldShowBackButton: Boolean = true
    override var titleRes: Int = 2131887465
    override fun onCreateView(
        layoutInflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = layoutInflater.inflate(2131558576, parent, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (requireView().findViewById<View>(R.id.tvTitle) as TextView).text = getString(2131886794).makeBold()
        requireView().findViewById<View>(R.id.btnOpenApp).setOnClickListener { this.onOpenAppClick(it) }
        requireView().findViewById<View>(R.id.btnNotNow).setOnClickListener { this.onNotNowClick(it) }
    }

}
