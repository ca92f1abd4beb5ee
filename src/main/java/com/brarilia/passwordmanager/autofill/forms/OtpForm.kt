/*
 * One-time-code form: only OTP-flagged fields are filled, nothing is saved, and a continue/go
 * button counts as submit only when the form's fields are OTP-only. buildOtpDataset fills every
 * OTP field from an authenticator entry and shows its current code in the presentation. The
 * OTP-only check reads allFields rather than fillFields, so username, email and password fields
 * outside the fill mask still count against it.
 */
package com.brarilia.passwordmanager.autofill.forms

import android.annotation.TargetApi
import android.os.Build
import android.service.autofill.Dataset
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import app.authenticator.model.Authenticator2
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.autofill.FieldFlags
import com.brarilia.passwordmanager.autofill.formElements.ClickableFormElement
import com.brarilia.passwordmanager.autofill.formElements.Field
import com.brarilia.passwordmanager.utils.AppUtils.insertSpaceEvery
import totp.TotpEntry

@TargetApi(Build.VERSION_CODES.O)
class OtpForm(
    fields: List<Field>,
    buttons: List<ClickableFormElement>
) : Form(fields, buttons) {

    // Still null while the base constructor runs, which already calls isSubmitButton; the button
    // is chosen again in init below.
    private val allFields: List<Field>? = fields

    /**
     * During the base constructor hasOtpFields yields null, so this returns false for every
     * button.
     */
    override fun isSubmitButton(button: ClickableFormElement): Boolean {
        if (hasOtpFields == true && button.matchesText(ContinuePattern.pattern)) {
            return true
        }

        return false
    }

    override val fillMask: Int
        get() = FieldFlags.otp()
    /**
     * Any flags AND 0 is 0, so saveFields and saveIds are always empty.
     */
    override val saveMask: Int
        get() = 0

    // True only when the form has OTP fields and no username, email or password fields; cached.
    private var hasOtpFields: Boolean? = null
        get() {
            if (field == null) {
                var isOTP = false
                var isUsername = false
                var isEmail = false
                var isPassword = false
                // Returns null without caching while allFields is null, so the scan runs again on
                // the next read.
                for (formField in allFields ?: return null) {
                    // Only the first matching branch counts for each field, so a field carrying
                    // both OTP and password bits counts only as OTP.
                    when {
                        formField.hintFlags and FieldFlags.otp() != 0 -> {
                            isOTP = true
                        }
                        formField.hintFlags and FieldFlags.username() != 0 -> {
                            isUsername = true
                        }
                        formField.hintFlags and FieldFlags.email() != 0 -> {
                            isEmail = true
                        }
                        formField.hintFlags and FieldFlags.password() != 0 -> {
                            isPassword = true
                        }
                    }
                }
                // For example, fields [otp] give true, [otp, password] give false and an empty
                // list gives false.
                field = isOTP && (isUsername || isEmail || isPassword).not()
            }
            return field
        }

    /**
     * Declared after hasOtpFields, so that property's initializer has already run here; since the
     * base pass matched no button, submitButton changes only if a button matches now.
     */
    init {
        chooseButton(buttons)
    }

    fun buildOtpValues(authenticator: TotpEntry<Authenticator2>): HashMap<AutofillId, AutofillValue> {
        val fieldValues = HashMap<AutofillId, AutofillValue>()

        for (field in fillFields) {
            if ((field.hintFlags and FieldFlags.otp()) == 0) continue
            // Computed once per OTP field, so each field receives the code current at its own
            // iteration.
            val otp = authenticator.currentTotp()
            field.autofillId?.let {
                fieldValues[it] = AutofillValue.forText(otp)
            }
        }

        return fieldValues
    }

    fun buildOtpDataset(authenticator: TotpEntry<Authenticator2>): Dataset? {
        val fieldValues = buildOtpValues(authenticator)
        if (fieldValues.isEmpty()) return null
        // The title shows the entry's secondaryKey and the secondary line its key; the secondary
        // line is hidden when key is empty.
        val (label, secondaryKey) = authenticator.secondaryKey to authenticator.key

        val presentation = RemoteViews(
            PManagerApplication.instance.packageName,
            R.layout.autofill_otp_dataset
        ).apply {
            setTextViewText(R.id.title, label)
            if (secondaryKey.isEmpty()) setViewVisibility(
                R.id.secondary_title,
                View.GONE
            )
            else setTextViewText(R.id.secondary_title, secondaryKey)
            // The displayed token comes from a separate currentTotp call, passed to
            // insertSpaceEvery with 3.
            setTextViewText(R.id.token, insertSpaceEvery(authenticator.currentTotp(), 3))
        }

        val datasetBuilder = Dataset.Builder(presentation)
        fieldValues.forEach {
            datasetBuilder.setValue(it.key, it.value)
        }
        // The dataset id is the authenticator id.
        datasetBuilder.setId(authenticator.authenticatorId)

        return datasetBuilder.build()
    }

    /**
     * A null hasOtpFields counts as false here.
     */
    fun isOtpForm() = hasOtpFields == true
}
