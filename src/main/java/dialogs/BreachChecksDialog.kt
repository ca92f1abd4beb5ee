/*
 * Builds an AlertDialog with an activate button and a cancel button, and reports the choice
 * through an optional listener that the caller sets.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.brarilia.passwordmanager.R

/**
 * Asks the user to turn breach checks on. The answer goes to the listener: true when accepted,
 * false when declined.
 */
class BreachChecksDialog : DialogFragment() {

    interface BreachChecksDialogListener {
        fun onBreachChecksChanged(isChecked: Boolean)
    }

    /**
     * Kept only in this field, not in the arguments, so a recreated fragment has a null listener
     * until setListener runs again, and its clicks report nothing.
     */
    private var listener: BreachChecksDialogListener? = null

    fun setListener(listener: BreachChecksDialogListener?) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Closing the dialog with back or an outside tap runs neither button handler, so the
        // listener hears nothing in that case.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.breach_checks_dialog_title)
            .setMessage(R.string.breach_checks_dialog_message)
            .setPositiveButton(R.string.breach_checks_dialog_activate) { _, _ -> listener?.onBreachChecksChanged(true) }
            .setNegativeButton(R.string.cancel) { _, _ -> listener?.onBreachChecksChanged(false) }
            .create()
    }
}
