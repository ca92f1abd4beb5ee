/*
 * Runs a screen where the user types a new master password twice and submits it. Submitting reads
 * and trims both fields and passes them to CreateNewMasterPasswordViewModel. The view model
 * answers through the ChangePassNavigator callbacks: showError, showBreachWarning or
 * onPasswordChangeSucceeded. The canSubmit flag and a touch-blocking loading state allow one
 * request at a time, and each of those callbacks resets them. Edits and strength changes clear the
 * inline field errors, and the migration argument decides where a successful password goes.
 */
package com.brarilia.passwordmanager.authentication.changePass

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.fragments.UserInputScreenFragment
import com.brarilia.passwordmanager.ui.ActionCallback
import com.brarilia.passwordmanager.ui.InputEditTextKeyboardListener
import com.brarilia.passwordmanager.ui.PasswordStrengthIndicator
import com.brarilia.passwordmanager.authentication.changePass.error.ChangePassError
import com.google.android.material.textfield.TextInputLayout
import util.HtmlUtils

class CreateNewMasterPasswordFragment : Fragment(), PasswordStrengthIndicator.StrengthCallback,
    ChangePassNavigator, ActionCallback {

    private lateinit var viewModel: CreateNewMasterPasswordViewModel
    /**
     * Read from the arguments in onCreate, copied to the view model's skipChecks, and used on
     * success to pick between handing the password to the activity and finishing with a result.
     */
    private var isMigrationFlow = false
    /**
     * Set to false on submit so repeated taps do nothing while a request runs; each navigator
     * callback sets it back to true.
     */
    private var canSubmit = true

    /**
     * Keyed by view id and emptied in onDestroyView, so views from a destroyed layout are not
     * returned after the view is recreated.
     */
    private val viewCache = HashMap<Int, View?>()

    private fun clearViewCache() {
        viewCache.clear()
    }

    // Looks the view up under the fragment's root view and keeps it for later calls
    private inline fun <reified T : View> findCachedViewById(id: Int): T {
        // Only non-null lookups are stored, so a miss is retried on the next call. A null result
        // fails the cast, so callers must use this only while the view exists and the id is in its
        // layout.
        var cached = viewCache[id]
        if (cached == null) {
            cached = view?.findViewById<View>(id)
            if (cached != null) {
                viewCache[id] = cached
            }
        }
        return cached as T
    }

    companion object {

        /**
         * The flag goes into the arguments bundle instead of a field so that onCreate can read it
         * back when the framework recreates the fragment.
         */
        fun newInstance(isMigrationFlow: Boolean): CreateNewMasterPasswordFragment {
            return CreateNewMasterPasswordFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("is_migration_flow", isMigrationFlow)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, isMigrationFlow stays false and the normal flow is used.
        arguments?.let {
            isMigrationFlow = it.getBoolean("is_migration_flow", false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(2131558554, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The strength indicator watches the new password field and calls
        // onPasswordStrengthChanged, which clears any stale error on that field.
        findCachedViewById<PasswordStrengthIndicator>(R.id.strengthIndicator)
            .setPasswordStrengthChangedListener(this)
        findCachedViewById<PasswordStrengthIndicator>(R.id.strengthIndicator)
            .bindInput(findCachedViewById<InputEditTextKeyboardListener>(R.id.newPassEd))
        // The view model is scoped to this fragment. Its navigator and skipChecks are set before
        // any button click can start a request.
        viewModel = ViewModelProvider(this).get(CreateNewMasterPasswordViewModel::class.java)
        viewModel.setNavigator(this)
        viewModel.skipChecks = isMigrationFlow
        findCachedViewById<TextView>(R.id.infoMessage).text = HtmlUtils.fromHtml(getString(2131886502))
        findCachedViewById<Button>(R.id.changeMP).setOnClickListener(::onChangeMasterPasswordClicked)
        findCachedViewById<InputEditTextKeyboardListener>(R.id.newPassEd).setOnEditTextImeBackListener(this)
        findCachedViewById<InputEditTextKeyboardListener>(R.id.confirmNewPassEd).setOnEditTextImeBackListener(this)
        // Each field gets its own watcher, and any edit to either field clears the errors on both
        // fields.
        findCachedViewById<InputEditTextKeyboardListener>(R.id.newPassEd).addTextChangedListener(PasswordTextWatcher())
        findCachedViewById<InputEditTextKeyboardListener>(R.id.confirmNewPassEd).addTextChangedListener(PasswordTextWatcher())
        findCachedViewById<InputEditTextKeyboardListener>(R.id.newPassEd).setOnFocusChangeListener(::onNewPassFocusChanged)
        findCachedViewById<InputEditTextKeyboardListener>(R.id.confirmNewPassEd).setOnFocusChangeListener(::onConfirmPassFocusChanged)
    }

    inner class PasswordTextWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            clearNewPassError()
            clearConfirmError()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    }

    /**
     * Hides the info message while the user types; showInfoMessage makes it visible again.
     */
    private fun onNewPassFocusChanged(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            findCachedViewById<TextView>(R.id.infoMessage).visibility = TextView.GONE
        }
    }

    private fun onConfirmPassFocusChanged(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            findCachedViewById<TextView>(R.id.infoMessage).visibility = TextView.GONE
        }
    }

    /**
     * EMPTY changes no fields. NOT_MATCH clears only the confirmation and puts the error there.
     * Any other type clears both fields and shows the error, rendered from HTML, on the new
     * password layout.
     */
    override fun showError(error: ChangePassError) {
        canSubmit = true
        setLoading(false)
        if (error.type == ChangePasswordErrorType.EMPTY) {
            // no action needed
        } else if (error.type == ChangePasswordErrorType.NOT_MATCH) {
            // The text is cleared before the error is set, because clearing fires
            // PasswordTextWatcher, which would otherwise wipe the new error.
            findCachedViewById<InputEditTextKeyboardListener>(R.id.confirmNewPassEd).text?.clear()
            findCachedViewById<InputEditTextKeyboardListener>(R.id.confirmNewPassEd).requestFocus()
            clearConfirmError()
            findCachedViewById<TextInputLayout>(R.id.input_layout_confirm_new_pass).error = getString(error.errorId)
        } else {
            findCachedViewById<InputEditTextKeyboardListener>(R.id.newPassEd).text?.clear()
            findCachedViewById<InputEditTextKeyboardListener>(R.id.confirmNewPassEd).text?.clear()
            findCachedViewById<InputEditTextKeyboardListener>(R.id.newPassEd).requestFocus()
            clearNewPassError()
            findCachedViewById<TextInputLayout>(R.id.input_layout_new_pass).error =
                HtmlUtils.fromHtml(getString(error.errorId))
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. The positive button resends the new
     * password through updateMasterPassword, and the negative button only closes the dialog.
     */
    override fun showBreachWarning(message: String?) {
        canSubmit = true
        setLoading(false)
        val dialog = AlertDialog.Builder(activity).apply {
            setCancelable(false)
            setMessage(message)
            setPositiveButton(activity?.getString(2131886599)) { dialogInterface, which -> onMessageDialogPositive(dialogInterface, which) }
            setNegativeButton(com.lanretro.idsc.api.R.string.cancel, null)
        }
        dialog.show()
    }

    override fun onPasswordChangeSucceeded(password: String) {
        canSubmit = true
        setLoading(false)
        // The password is delivered only if the activity implements
        // UserInputScreenFragment.ActionListener; otherwise nothing happens.
        if (isMigrationFlow) {
            (activity as? UserInputScreenFragment.ActionListener)?.onPasswordSubmitted(password)
        } else {
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        }
    }

    /**
     * Registered as the back-key callback on both fields, so pressing back in the keyboard shows
     * the info message and removes focus.
     */
    override fun onAction() {
        showInfoMessage()
    }

    override fun onPasswordStrengthChanged() {
        clearNewPassError()
    }

    /**
     * The new password is read again at confirm time and trimmed the same way as in the submit
     * path.
     */
    private fun onMessageDialogPositive(dialogInterface: DialogInterface, which: Int) {
        findCachedViewById<ProgressBar>(R.id.loadingBar).visibility = ProgressBar.VISIBLE
        val newPass = findCachedViewById<InputEditTextKeyboardListener>(R.id.newPassEd).text.toString().trim()
        viewModel.updateMasterPassword(newPass)
    }

    private fun onChangeMasterPasswordClicked(view: View) {
        if (canSubmit) {
            canSubmit = false
            // Both values are trimmed, so " abc " and "abc" are sent as the same password.
            val newPass: String = findCachedViewById<InputEditTextKeyboardListener>(R.id.newPassEd).text.toString().trim()
            val confirmNewPass: String = findCachedViewById<InputEditTextKeyboardListener>(R.id.confirmNewPassEd).text.toString().trim()
            setLoading(true)
            LockAppCompatActivity.setLaunchingExternal(true)
            // Posting to the scroll view's queue runs showInfoMessageAfterScroll after the current
            // layout work finishes, not in the middle of this click.
            findCachedViewById<ScrollView>(R.id.svChangeMpContainer).post(::showInfoMessageAfterScroll)
            // The result arrives later through one of the navigator callbacks, which resets
            // canSubmit and the loading state.
            viewModel.changePassword(newPass, confirmNewPass)
        }
    }

    private fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            findCachedViewById<ProgressBar>(R.id.loadingBar).visibility = ProgressBar.VISIBLE
            // FLAG_NOT_TOUCHABLE stops the whole window from taking touches until
            // setLoading(false) clears it.
            activity?.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        } else {
            findCachedViewById<ProgressBar>(R.id.loadingBar).visibility = ProgressBar.GONE
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    private fun showInfoMessage() {
        findCachedViewById<TextView>(R.id.infoMessage).visibility = TextView.VISIBLE
        findCachedViewById<InputEditTextKeyboardListener>(R.id.newPassEd).clearFocus()
        findCachedViewById<InputEditTextKeyboardListener>(R.id.confirmNewPassEd).clearFocus()
    }

    private fun showInfoMessageAfterScroll() {
        showInfoMessage()
    }

    private fun clearConfirmError() {
        val layout = findCachedViewById<TextInputLayout>(R.id.input_layout_confirm_new_pass)
        // With no error present, the method returns early and leaves isErrorEnabled as it is.
        // Otherwise it disables the error state so the layout drops the error space.
        if (layout.error == null) {
            return
        }
        layout.error = null
        layout.isErrorEnabled = false
    }

    private fun clearNewPassError() {
        val layout = findCachedViewById<TextInputLayout>(R.id.input_layout_new_pass)
        // This follows the same rule as clearConfirmError, applied to the new password layout,
        // which showError and onPasswordStrengthChanged also write to.
        if (layout.error == null) {
            return
        }
        layout.error = null
        layout.isErrorEnabled = false
    }
}
