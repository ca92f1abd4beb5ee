/*
 * Shows troubleshooting text with two choices. Saying it worked finishes the activity, and saying
 * it does not work opens ResetMasterPasswordFragment. Both the title and the message pass through
 * HtmlUtils.fromHtml before they are displayed.
 */
package app.ui.resetaccount

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.brarilia.passwordmanager.R
import util.HtmlUtils

class ResetTroubleshootFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.troubleshoot_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.title).text = HtmlUtils.fromHtml(getString(R.string.troubleshoot_title))
        requireView().findViewById<TextView>(R.id.message).text = HtmlUtils.fromHtml(getString(R.string.troubleshoot_message))
        requireView().findViewById<Button>(R.id.btnDidIt).setOnClickListener {onDoneClick(it)}
        requireView().findViewById<Button>(R.id.btnDoesNotWork).setOnClickListener {onDoesNotWorkClick(it)}
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Ends the whole activity, which leaves the reset flow entirely.
     */
    fun onDoneClick(view: View){
        activity?.finish()
    }

    fun onDoesNotWorkClick(view: View){
        navigateToResetMasterPassword()
    }

    /**
     * Replaces the container content and adds the step to the back stack under the class simple
     * name, so Back returns to this screen; nothing happens while the fragment is detached.
     */
    private fun navigateToResetMasterPassword(){
        activity?.let {
            it.supportFragmentManager.beginTransaction()
                    .replace(com.google.android.material.R.id.container, ResetMasterPasswordFragment(), ResetMasterPasswordFragment::class.simpleName)
                    .addToBackStack(ResetMasterPasswordFragment::class.simpleName).commit()
        }
    }
}
