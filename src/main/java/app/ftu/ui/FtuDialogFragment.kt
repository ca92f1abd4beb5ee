/*
 * Shows one of three full-screen first-time-use screens, chosen by the AuthFtuType that
 * newInstance stores under "extra_type". onCreateView picks the layout and onViewCreated the
 * matching HTML message from that same argument, so the two must stay in step; a null or any other
 * type falls to the backstage screen. The close text dismisses the dialog, and on the add screen
 * the fake button also dismisses it and asks the listener to refresh.
 */
package app.ftu.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.authenticator.viewmodel.Refreshable
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.authenticator.dialogs.AuthFtuType
import com.google.android.material.floatingactionbutton.FloatingActionButton
import util.HtmlUtils

class FtuDialogFragment : DialogFragment() {

    companion object {
        fun newInstance(authFtuType: AuthFtuType): FtuDialogFragment = FtuDialogFragment().apply {
            val args = Bundle()
            args.putSerializable("extra_type", authFtuType)
            arguments = args
        }
    }

    /**
     * Held only in this field and not in the arguments, so after the fragment is recreated it
     * stays null until setListener is called again.
     */
    private var listener: Refreshable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        when (arguments?.getSerializable("extra_type")) {
            AuthFtuType.ADD_FTU -> inflater.inflate(R.layout.dialog_add_ftu, container, false)
            AuthFtuType.WHAT_IS_2FA -> inflater.inflate(R.layout.dialog_what_2fa, container, false)
            else -> inflater.inflate(R.layout.dialog_go2_backstage_ftu, container, false)
        }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A transparent window background leaves only the inflated layout drawn over the
        // full-screen theme set in onCreate.
        dialog?.window?.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        val authFtuType = (arguments?.getSerializable("extra_type"))
        val messageId = when (authFtuType) {
            AuthFtuType.ADD_FTU -> R.string.Auth_Add_FTU
            AuthFtuType.WHAT_IS_2FA -> R.string.Auth_info_sub_2FA_link_description
            else -> R.string.Auth_Go2Backstage_FTU
        }
        view.findViewById<TextView>(R.id.ftuMessageTv).text = HtmlUtils.fromHtml(getString(messageId))
        view.findViewById<TextView>(R.id.tvClose)
            .setOnClickListener { dialog?.dismiss() }

        // Only the add layout is looked up for fakeFab, so the other layouts need no such view.
        if (authFtuType == AuthFtuType.ADD_FTU)
            view.findViewById<FloatingActionButton>(R.id.fakeFab).setOnClickListener {
                dismiss()
                listener?.refresh()
            }
    }

    fun setListener(listener: Refreshable?) {
        this.listener = listener
    }
}
