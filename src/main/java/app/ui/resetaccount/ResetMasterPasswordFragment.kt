/*
 * Handles the master password reset step. It shows a message that includes the app's primary color
 * and asks for confirmation through ResetAccountViewModel. It also acts as that model's
 * ResetNavigator to receive the result. The model is shared through the activity: this fragment
 * registers itself once its view exists and unregisters when the view is destroyed, so results
 * that arrive while there is no view are dropped. Success hides the progress bar and moves on to
 * ResetEmailSentFragment. Failure hides it and shows a toast.
 */
package app.ui.resetaccount

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.brarilia.passwordmanager.R
import util.HtmlUtils

class ResetMasterPasswordFragment : Fragment(), ResetNavigator {

    private lateinit var resetAccountViewModel: ResetAccountViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.reset_master_password_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        resetAccountViewModel = ViewModelProviders.of(requireActivity()).get(ResetAccountViewModel::class.java)
        // This registration must follow the model lookup and come before any click, because
        // setLoading, showError and onResetSuccess reach this fragment only through the navigator.
        resetAccountViewModel.setNavigator(this)
        requireView().findViewById<TextView>(R.id.title).text =
                HtmlUtils.fromHtml(getString(R.string.reset_pwd_title))
        // The message resource takes the color as a format argument, which getColorHex supplies as
        // a six-digit hex string.
        requireView().findViewById<TextView>(R.id.message).text =
                HtmlUtils.fromHtml(
                        String.format(
                                getString(R.string.reset_mp_message), getColorHex()
                        )
                )
        requireView().findViewById<Button>(R.id.btnStartResetting).setOnClickListener {
            onStartResettingClick(
                    it
            )
        }
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener {
            onBackClick(
                    it
            )
        }
    }

    override fun onDestroyView() {
        // onViewCreated registers this fragment again when its view comes back.
        resetAccountViewModel.setNavigator(null)
        super.onDestroyView()
    }

    /**
     * The view model calls this with true once the user confirms the reset dialog.
     */
    override fun setLoading(value: Boolean) {
        requireView().findViewById<ProgressBar>(R.id.loadingProgressBar).visibility =
                if (value) View.VISIBLE else View.GONE
    }

    override fun showError() {
        requireView().findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.GONE
        Toast.makeText(context, R.string.common_something_went_wrong, Toast.LENGTH_SHORT).show()
    }


    fun onStartResettingClick(view: View) {
        resetAccountViewModel.showResetConfirmDialog(requireActivity())
    }

    /**
     * Back closes the activity instead of returning to an earlier fragment.
     */
    fun onBackClick(view: View) {
        activity?.finish()
    }

    /**
     * For example, a primary color of 0xFF112233 formats as FF112233 and is returned as 112233.
     */
    fun getColorHex(): String {
        val color = ContextCompat.getColor(requireContext(), R.color.colorPrimary);
        // drop the alpha byte so that an AARRGGBB color turns into an RRGGBB color
        return String.format("%X", color).substring(2)
    }


     override fun onResetSuccess() {
        requireView().findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.GONE
        // All good, navigate to email account send screen
        navigateToEmailSentScreen()
    }

    fun navigateToEmailSentScreen() {
        activity?.let {
            it.supportFragmentManager.beginTransaction()
                    .replace(com.google.android.material.R.id.container, ResetEmailSentFragment(), ResetEmailSentFragment::class.simpleName)
                    .addToBackStack(ResetEmailSentFragment::class.simpleName).commit()
        }
    }
}
