/*
 * Shows a help message and sends the user to the troubleshooting screen (Yes) or to the master
 * password reset screen (No). It reuses the prompt_another_account_fragment layout that
 * AnotherAccountPromptFragment also uses, and fills in different message text. Each move replaces
 * the fragment in the activity's container and adds the step to the back stack, so Back returns
 * here.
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

class AnotherAccountHelpFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.prompt_another_account_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.anotherAccountMessage).text = HtmlUtils.fromHtml(getString(R.string.prompt_another_account_help))
        requireView().findViewById<Button>(R.id.btnYes).setOnClickListener {onYesClick(it)}
        requireView().findViewById<Button>(R.id.btnNo).setOnClickListener {onNoClick(it)}
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun onYesClick(view: View) {
        navigateToRecovery()
    }

    /**
     * No skips troubleshooting and goes straight to the reset screen, the same place
     * ResetTroubleshootFragment sends users who say the steps did not work.
     */
    fun onNoClick(view: View) {
        navigateToResetMasterPassword()
    }

    /**
     * Does nothing once the fragment is detached, because activity is then null; the fragment tag
     * and the back stack name are both the class simple name.
     */
    private fun navigateToRecovery() {
        activity?.let {
            it.supportFragmentManager.beginTransaction()
                    .replace(com.google.android.material.R.id.container, ResetTroubleshootFragment(), ResetTroubleshootFragment::class.simpleName)
                    .addToBackStack(ResetTroubleshootFragment::class.simpleName).commit()
        }
    }

    private fun navigateToResetMasterPassword(){
        activity?.let {
            it.supportFragmentManager.beginTransaction()
                .replace(com.google.android.material.R.id.container, ResetMasterPasswordFragment(), ResetMasterPasswordFragment::class.simpleName)
                .addToBackStack(ResetMasterPasswordFragment::class.simpleName).commit()
        }
    }
}
