/*
 * Passes the header and message through fragment arguments, so they survive recreation, and shows
 * them in an AlertDialog whose OK button only dismisses it.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.brarilia.passwordmanager.R

/**
 * Shows a help header and message with a single button that closes it.
 */
class HelpDialog : DialogFragment() {

    /**
     * Reads both texts back from arguments; a fragment made without newInstance has null arguments
     * and shows no title or message.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(arguments?.getString(ARG_HEADER))
            .setMessage(arguments?.getString(ARG_MESSAGE))
            .setPositiveButton(R.string.ok, null)
            .create()
    }

    companion object {
        private const val ARG_HEADER = "header"
        private const val ARG_MESSAGE = "message"

        /**
         * Use this rather than the constructor so that both texts are in the Bundle.
         */
        fun newInstance(header: String, message: String): HelpDialog {
            return HelpDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_HEADER, header)
                    putString(ARG_MESSAGE, message)
                }
            }
        }
    }
}
