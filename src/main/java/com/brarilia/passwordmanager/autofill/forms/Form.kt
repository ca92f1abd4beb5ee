/*
 * Abstract base for an autofill form: subclasses supply fill and save bit masks and a
 * submit-button test, and the base filters the fields by those masks and builds Android autofill
 * datasets from them. Construction picks the submit button straight away by calling the subclass's
 * isSubmitButton, before any subclass property initializers have run. buildDataset turns a vault
 * account into field values through buildFieldValues, asks getOtp for a one-time code when an OTP
 * field needs one, and wraps the values with a RemoteViews title row.
 */
package com.brarilia.passwordmanager.autofill.forms

import android.os.Build
import android.service.autofill.Dataset
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import androidx.annotation.RequiresApi
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.autofill.FieldFlags
import com.brarilia.passwordmanager.autofill.formElements.ClickableFormElement
import com.brarilia.passwordmanager.autofill.formElements.Field
import app.di.AppComponentHolder
import auth.otp.TotpGenerator
import app.account.VaultAccount

@RequiresApi(Build.VERSION_CODES.O)
abstract class Form(fields: List<Field>, buttons: List<ClickableFormElement>) {

    abstract val fillMask: Int
    abstract val saveMask: Int

    /**
     * Evaluated on first access, which can happen during construction through isSubmitButton; a
     * field is kept when any bit of its hint flags overlaps the mask, e.g. flags 0b0110 with mask
     * 0b0100 pass.
     */
    val fillFields: List<Field> by lazy {
        fields.filter { it.hintFlags and fillMask != 0 }
    }
    val saveFields: List<Field> by lazy {
        fields.filter { it.hintFlags and saveMask != 0 }
    }
    var submitButton: ClickableFormElement? = null

    /**
     * The lazy delegates above are declared before this block, so they already exist when a
     * subclass check reads fillFields here.
     */
    init {
        chooseButton(buttons)
    }

    /**
     * Keeps the first button in list order that passes isSubmitButton; if none does, submitButton
     * keeps its current value and is not cleared.
     */
    fun chooseButton(buttons: List<ClickableFormElement>) {
        for (btn in buttons) {
            if (isSubmitButton(btn)) {
                submitButton = btn
                break
            }
        }
    }

    abstract fun isSubmitButton(button: ClickableFormElement): Boolean

    // Username and email fields fall back to each other when the preferred value is empty.
    fun buildFieldValues(account: VaultAccount): HashMap<AutofillId, AutofillValue> {
        val fieldValues = HashMap<AutofillId, AutofillValue>()
        for (field in fillFields) {
            val id = field.autofillId
            val hintFlags = field.hintFlags
            // Only the first matching branch applies, so a field flagged as both username and
            // email is filled as a username; OTP-flagged fields skip the first three branches.
            when {
                hintFlags.and(FieldFlags.username()) == FieldFlags.username() && hintFlags.and(FieldFlags.otp()) == 0 -> {
                    // For example, an account with an empty username and a non-empty email puts
                    // the email here; if both are empty, or the field has no id, the field is left
                    // out of the map.
                    if (account.username.isNotEmpty() && id != null) fieldValues[id] =
                        AutofillValue.forText(account.username)
                    else if (account.email.isNotEmpty() && id != null) fieldValues[id] =
                        AutofillValue.forText(account.email)
                }
                hintFlags.and(FieldFlags.email()) == FieldFlags.email() && hintFlags.and(FieldFlags.otp()) == 0 -> {
                    if (account.email.isNotEmpty() && id != null) fieldValues[id] =
                        AutofillValue.forText(account.email)
                    else if (account.username.isNotEmpty() && id != null) fieldValues[id] =
                        AutofillValue.forText(account.username)
                }
                hintFlags.and(FieldFlags.password()) == FieldFlags.password() && hintFlags.and(FieldFlags.otp()) == 0 -> {
                    if (account.password.isNotEmpty() && id != null) fieldValues[id] =
                        AutofillValue.forText(account.password)
                }
                // getOtp is called once per OTP field, and a field gets no value when the account
                // has no authenticator.
                hintFlags.and(FieldFlags.otp()) == FieldFlags.otp() -> {
                    val otp = getOtp(account)
                    if (id != null && otp != null) fieldValues[id] =
                        AutofillValue.forText(otp)
                }
                hintFlags.and(FieldFlags.usernameOrEmail()) == FieldFlags.usernameOrEmail() -> {
                    if (account.username.isNotEmpty() && id != null) fieldValues[id] =
                        AutofillValue.forText(account.username)
                    else if (account.email.isNotEmpty() && id != null) fieldValues[id] =
                        AutofillValue.forText(account.email)
                }
            }
        }

        return fieldValues
    }

    open fun buildDataset(account: VaultAccount): Dataset? {
        val fieldValues = buildFieldValues(account)

        // Returns null instead of building a dataset with no values, so an account that fills no
        // field is not offered.
        if (fieldValues.isEmpty()) return null

        val (key, secondaryKey) = account.key to account.secondaryKey
        val presentation = RemoteViews(
            PManagerApplication.instance.packageName,
            R.layout.autofill_dataset
        ).apply {
            setTextViewText(R.id.title, key)
            // The secondary line is hidden when secondaryKey is null or empty, leaving only the
            // title.
            if (secondaryKey.isNullOrEmpty()) setViewVisibility(
                R.id.secondary_title,
                View.GONE
            )
            else setTextViewText(R.id.secondary_title, secondaryKey)
        }

        val datasetBuilder = Dataset.Builder(presentation)
        fieldValues.forEach {
            datasetBuilder.setValue(it.key, it.value)
        }
        // The dataset id is the account id.
        datasetBuilder.setId(account.accountId)

        return datasetBuilder.build()
    }

    /**
     * Recomputed on every read: the non-null autofill ids of fillFields in field order, with
     * id-less fields dropped.
     */
    val fillIds: List<AutofillId>
        get() {
            val invalidIds = ArrayList<AutofillId>()
            for (field in fillFields) {
                field.autofillId?.let { invalidIds.add(it) }
            }
            return invalidIds
        }

    /**
     * Looks up the session's authenticator for this account and, if there is one, generates a TOTP
     * from its key at call time; returns null when the account has none.
     */
    fun getOtp(account: VaultAccount): String? {
        val auth = AppComponentHolder.getSessionComponent().authenticatorsDataRepo.getAuthenticatorForAccount(account.accountId)

        return auth?.let { TotpGenerator(it.key).generate() }
    }

    /**
     * Same as fillIds, but over saveFields.
     */
    val saveIds: List<AutofillId>
        get() {
            val invalidIds = ArrayList<AutofillId>()
            for (field in saveFields) {
                field.autofillId?.let { invalidIds.add(it) }
            }
            return invalidIds
        }

}
