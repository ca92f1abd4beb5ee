/*
 * Factory.create stores the title and message in fragment arguments, and onCreateDialog reads them
 * back when the dialog is built. The OK button has no handler beyond dismissing.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.brarilia.passwordmanager.R

/**
 * An information dialog with a title, a message and a button that closes it.
 */
class InfoDialogFragment : DialogFragment() {

    /**
     * A missing argument gives a null title or message, which leaves that part of the dialog
     * empty.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(arguments?.getString(ARG_TITLE))
            .setMessage(arguments?.getString(ARG_MESSAGE))
            .setPositiveButton(R.string.ok, null)
            .create()
    }

    /**
     * Holds no state; the companion's factory is one shared instance of it.
     */
    class Factory {
        fun create(title: String, message: String): InfoDialogFragment {
            return InfoDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putString(ARG_MESSAGE, message)
                }
            }
        }
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"

        val factory = Factory()
    }
}
