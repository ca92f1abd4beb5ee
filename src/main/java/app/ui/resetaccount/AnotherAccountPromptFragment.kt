/*
 * Asks the user the another-account question and routes Yes to AnotherAccountHelpFragment and No
 * to ResetMasterPasswordFragment. It uses the same layout as the help screen, and its buttons are
 * wired the same way in onViewCreated. Only the message resource differs.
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

class AnotherAccountPromptFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.prompt_another_account_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.anotherAccountMessage).text = HtmlUtils.fromHtml(getString(R.string.prompt_another_account_question))
        requireView().findViewById<Button>(R.id.btnYes).setOnClickListener {onYesClick(it)}
        requireView().findViewById<Button>(R.id.btnNo).setOnClickListener {onNoClick(it)}
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Yes leads to the help screen, which in turn offers troubleshooting or the reset screen.
     */
    fun onYesClick(view: View) {
        navigateToHelp()
    }

    fun onNoClick(view: View) {
        navigateToResetMasterPassword()
    }

    /**
     * Replaces whatever is in the activity's container and records the step on the back stack, so
     * Back returns to this prompt; nothing happens while the fragment is detached.
     */
    fun navigateToHelp() {
        activity?.let {
            it.supportFragmentManager.beginTransaction()
                    .replace(com.google.android.material.R.id.container, AnotherAccountHelpFragment(), AnotherAccountHelpFragment::class.simpleName)
                    .addToBackStack(AnotherAccountHelpFragment::class.simpleName).commit()
        }
    }
    
    fun navigateToResetMasterPassword(){
        activity?.let {
            it.supportFragmentManager.beginTransaction()
                .replace(com.google.android.material.R.id.container, ResetMasterPasswordFragment(), ResetMasterPasswordFragment::class.simpleName)
                .addToBackStack(ResetMasterPasswordFragment::class.simpleName).commit()
        }
    }
}
