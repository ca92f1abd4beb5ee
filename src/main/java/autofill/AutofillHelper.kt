package autofill

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import app.account.VaultAccount
import app.autofill.form.FormField
import app.autofill.form.FormFields
import app.net.EditableFieldChecker
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.autofill.trackAutofillUsed
import totp.TotpEntry

object AutofillHelper {
    private val database: AutofillMonitor
        get() = AutofillMonitor.getInstance()

    /**
     * Fills the one-time password field of the current form with the code of [entry]
     */
    @JvmStatic
    fun fillPassword(entry: TotpEntry<*>?) {
        // Does nothing without a provider. With a provider, entry must be non-null or !! throws.
        database.provider?.let { fillPasswordNodes(it, entry!!) }
    }

    /**
     * Fills the account credentials fields that the user visits in the browser
     */
    @JvmStatic
    fun fillAccount(account: VaultAccount, requestingDomains: List<String>, browser: String?, url: String?, inputFieldsDetected: Int) {
        database.provider?.let {
            fillAccountNodes(it, account)
        }

        // Usage is tracked even when no provider exists and nothing was filled.
        trackAutofillUsed(
                PManagerApplication.instance,
                account.domain,
                requestingDomains,
                browser.orEmpty(),
                url,
                inputFieldsDetected,
                account.isFlagged
        )
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun setNodeText(node: AccessibilityNodeInfo, text: String) {
        // make sure we have the most up to date node
        node.refresh()

        // trim the string if it exceeds the max length
        val maxTextLength = node.maxTextLength
        var result = text
        // A maxTextLength of 0 or less means no limit. Example: 30 characters with a limit of 20
        // keeps the first 20.
        if (maxTextLength > 0 && text.length > maxTextLength) {
            result = text.substring(0, maxTextLength)
        }

        val arguments = Bundle()
        arguments.putCharSequence(
            AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
            result
        )

        // ACTION_SET_TEXT replaces the whole field text, it does not append.
        node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)
    }

    /**
     * Fills the node text if it has changed
     *
     * @param field - some field to fill
     * @param value - the value to replace the field text with
     */
    fun fillNodeIfChanged(field: FormField, value: String?) {
        // Null or blank values never overwrite a field.
        if (value.isNullOrBlank()) return
        val node = field.node
        // A node that can no longer be refreshed is skipped silently.
        try {
            // make sure we have the most up to date node
            node.refresh()
        } catch (e: Exception) {
            return
        }

        val fieldText = EditableFieldChecker.toSafeString(node.text)

        // Equal text gets no set-text action.
        if (fieldText != value) {
            setNodeText(node, value)
        }
    }

    /**
     * Fills the one-time password field of [formFields] with the current code of [entry]
     */
    fun fillPasswordNodes(formFields: FormFields, entry: TotpEntry<*>) {
        // Without an OTP field nothing is filled.
        formFields.findOtpField()?.let { fillNodeIfChanged(it, entry.currentTotp()) }
    }

    /**
     * Fills the username, email and password fields of [formFields] from the [chosen account][account]
     */
    fun fillAccountNodes(formFields: FormFields, account: VaultAccount) {
        // The username field falls back to the email when the username is blank, and the email
        // field does the reverse. If both are blank, fillNodeIfChanged leaves the fields as they
        // are.
        formFields.findUsernameField()?.let {
            if (account.username.isBlank()) {
                fillNodeIfChanged(it, account.email)
            } else {
                fillNodeIfChanged(it, account.username)
            }
        }

        formFields.findEmailField()?.let {
            if (account.email.isBlank()) {
                fillNodeIfChanged(it, account.username)
            } else {
                fillNodeIfChanged(it, account.email)
            }
        }

        formFields.findPasswordField()?.let { fillNodeIfChanged(it, account.password) }
    }
}
