/*
 * Confirms that a reset email was sent and fills the title with the email address from the
 * activity-scoped UserProfileViewModel. The close button finishes the activity. The profile
 * arrives through LiveData, so the title is set again each time a profile is delivered while this
 * fragment is observing.
 */
package app.ui.resetaccount

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.viewModels.UserProfileViewModel
import com.brarilia.oauth2.model.UserProfile
import util.HtmlUtils

class ResetEmailSentFragment : Fragment() {

    private lateinit var userProfileViewModel: UserProfileViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.reset_confirmation_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The model is scoped to the activity, so this fragment reads the same model instance as
        // the activity's other screens that request it.
        userProfileViewModel = ViewModelProviders.of(requireActivity()).get(UserProfileViewModel::class.java)
        userProfileViewModel.userProfileLiveData.observe(this, Observer { onResetEmailSent(it) })
        requireView().findViewById<Button>(R.id.btnResetAccount).setOnClickListener { onCloseClick(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onResetEmailSent(userProfile: UserProfile?) {
        // A null profile leaves the title as the layout defines it.
        if (userProfile != null){
            requireView().findViewById<TextView>(R.id.title).text = HtmlUtils.fromHtml(
                    String.format(
                            getString(R.string.reset_account_email_sent_title),
                            userProfile.email)
            )
        }
    }

    /**
     * Finishes the activity instead of popping back, which ends the reset flow.
     */
    private fun onCloseClick(it: View) {
        activity?.finish()
    }
}
