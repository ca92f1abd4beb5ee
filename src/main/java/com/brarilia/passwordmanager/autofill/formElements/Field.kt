/*
 * Classifies one assist-structure node into SaveInfo data-type bits (typeFlags) and FieldFlags
 * hint bits (hintFlags), all computed during construction. Declared autofill hints that
 * AutofillFieldFilter supports are applied first through applyHints. Only if that leaves typeFlags
 * at zero does init gather the node's strings and any HTML type attribute and pass them through
 * FormElementRules.inferFieldTypes. applyFieldTypes then turns the inferred set into bits. Both
 * flag fields can be written only inside this class; callers read them, and hasAnyFlags reports
 * whether anything matched.
 */
package com.brarilia.passwordmanager.autofill.formElements

import android.app.assist.AssistStructure
import android.os.Build
import android.service.autofill.SaveInfo
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.autofill.AutofillId
import android.view.inputmethod.EditorInfo
import androidx.annotation.RequiresApi
import com.brarilia.passwordmanager.BuildConfig
import com.brarilia.passwordmanager.autofill.AutofillFieldFilter
import com.brarilia.passwordmanager.autofill.FieldFlags
import com.brarilia.passwordmanager.autofill.FieldType
import java.util.Arrays

/**
 * ViewNode accessors used here, such as autofillHints and autofillId, require API 26 (O).
 */
@RequiresApi(Build.VERSION_CODES.O)
class Field(viewNode: AssistStructure.ViewNode) : FormElement {
    /* Lazy loaded text value of the ViewNode. */
    private val textLazy = lazy { viewNode.text }
    /**
     * The first read triggers the lazy load; until then the lazy holds on to the node.
     */
    val text: CharSequence?
        get() = textLazy.value

    val autofillId: AutofillId? = viewNode.autofillId
    private val logTag: String = Field::class.java.simpleName

    /* Private values backing the public accessors for flags. */
    var typeFlags: Int = 0
        private set
    /**
     * FieldFlags bits, set independently of typeFlags, so this can be non-zero while typeFlags is
     * zero.
     */
    var hintFlags: Int = 0
        private set

    init {
        val hints = viewNode.autofillHints?.joinToString()
        if (BuildConfig.DEBUG) Log.d(logTag, "Found hints on field: $hints")
        // Only hints the filter accepts reach applyHints; with none, both flag fields are still
        // zero here.
        applyHints(
            viewNode.autofillHints?.filter { AutofillFieldFilter.isSupportedHint(it) })

        val textString = viewNode.text
        if (BuildConfig.DEBUG) Log.d(logTag, "ViewNode.text = :$textString")
        val idEntryString = viewNode.idEntry
        if (BuildConfig.DEBUG) Log.d(logTag, "ViewNode.idEntry = :$idEntryString")
        val hintString = viewNode.hint
        if (BuildConfig.DEBUG) Log.d(logTag, "ViewNode.hint = :$hintString")
        val autofillHintsStrings = Arrays.toString(viewNode.autofillHints)
        if (BuildConfig.DEBUG) Log.d(logTag, "ViewNode.autofillHints = :$autofillHintsStrings")
        val autofillId = viewNode.autofillId
        if (BuildConfig.DEBUG) Log.d(logTag, "ViewNode.autofillId = :$autofillId")
        val contentDescription = viewNode.contentDescription
        if (BuildConfig.DEBUG) Log.d(logTag, "ViewNode.contentDescription = :$contentDescription")

        // Heuristics run only when declared hints produced no save type. A supported password hint
        // sets SAVE_DATA_TYPE_PASSWORD and skips this block. A node hinted only with name keeps
        // typeFlags at 0, because GENERIC is 0, and so is still inferred from its strings.
        if (typeFlags == 0) {
            var inputType = viewNode.inputType
            // A focused node with no class name and no input type is treated as plain text, so the
            // TYPE_NULL check below does not drop it.
            if (viewNode.className.isNullOrEmpty() && viewNode.isFocused && viewNode.inputType == EditorInfo.TYPE_NULL) {
                if (BuildConfig.DEBUG) Log.d(
                    logTag,
                    "ViewNode not falling into any supported input types" + viewNode.text
                )
                inputType = InputType.TYPE_CLASS_TEXT
            }
            // Nodes with no input type, or that AutofillFieldFilter excludes, get no inferred
            // flags.
            if (inputType != InputType.TYPE_NULL && !AutofillFieldFilter.isExcludedNode(viewNode)) {
                val inferredTypes = mutableSetOf<FieldType>()
                val checkableStrings = mutableListOf<String>()

                /**
                 * Collect all possible strings we could possibly infer from
                 */
                viewNode.autofillHints?.toList()?.takeIf { it.isNotEmpty() }?.let {
                    checkableStrings.addAll(it)
                }
                idEntryString?.takeIf { it.isNotBlank() }?.let { checkableStrings.add(it) }
                hintString?.takeIf { it.isNotBlank() }?.let { checkableStrings.add(it) }
                textString?.takeIf { it.isNotBlank() }?.let { checkableStrings.add(it.toString()) }
                contentDescription?.takeIf { it.isNotBlank() }
                    ?.let { checkableStrings.add(it.toString()) }
                // The HTML type enters the set before string inference, so a web field with
                // type=password already has an entry and the password-input fallback in
                // FormElementRules is skipped.
                inferHtmlFieldType(viewNode)?.let { inferredTypes.add(it) }

                inferFieldTypes(inputType, inferredTypes, checkableStrings)
                // mutableSetOf keeps insertion order, and applyFieldTypes works through the set in
                // that order.
                applyFieldTypes(inferredTypes)
            }
        }
    }

    /**
     * Order matters, because PASSWORD clears username and email bits but a later EMAIL or USERNAME
     * sets them again. A set iterated as PASSWORD then EMAIL ends with both password and
     * email-address type bits. EMAIL then PASSWORD ends with only the password bit.
     */
    private fun applyFieldTypes(inferredTypes: Set<FieldType>) {
        inferredTypes.forEach {
            if (BuildConfig.DEBUG) Log.d(logTag, "inferSaveAndFillInfo: $inferredTypes")
            when (it) {
                FieldType.PASSWORD -> {
                    typeFlags = typeFlags or SaveInfo.SAVE_DATA_TYPE_PASSWORD
                    typeFlags = typeFlags and SaveInfo.SAVE_DATA_TYPE_USERNAME.inv()
                    typeFlags = typeFlags and SaveInfo.SAVE_DATA_TYPE_EMAIL_ADDRESS.inv()

                    // The password case also clears OTP hint bits, which the password branch of
                    // applyHints does not.
                    hintFlags = hintFlags or FieldFlags.passwordFlags()
                    hintFlags = hintFlags and FieldFlags.emailFlags().inv()
                    hintFlags = hintFlags and FieldFlags.usernameFlags().inv()
                    hintFlags = hintFlags and FieldFlags.otpFlags().inv()
                }

                FieldType.EMAIL -> {
                    typeFlags = typeFlags or SaveInfo.SAVE_DATA_TYPE_EMAIL_ADDRESS
                    hintFlags = hintFlags or FieldFlags.emailFlags()
                }

                FieldType.USERNAME -> {
                    typeFlags = typeFlags or SaveInfo.SAVE_DATA_TYPE_USERNAME
                    hintFlags = hintFlags or FieldFlags.usernameFlags()
                }

                // OTP adds only a hint bit, so an OTP-only field keeps typeFlags unchanged.
                FieldType.OTP -> {
                    hintFlags = hintFlags or FieldFlags.otpFlags()
                }

                else -> {
                    if (BuildConfig.DEBUG) Log.d(logTag, "Unknown field type: $it")
                }
            }
        }
    }

    override fun isTextClass(inputtype: Int): Boolean {
        return FormElement.FormElementRules.isTextClass(inputtype)
    }

    override fun isNumberClass(inputtype: Int): Boolean {
        return FormElement.FormElementRules.isNumberClass(inputtype)
    }

    override fun isPasswordVariant(inputtype: Int): Boolean {
        return FormElement.FormElementRules.isPasswordVariant(inputtype)
    }

    override fun isPhoneClass(inputtype: Int): Boolean {
        return FormElement.FormElementRules.isPhoneClass(inputtype)
    }

    /**
     * Passes this so the shared rule calls back into this element's own class checks.
     */
    override fun isEmailVariant(inputtype: Int): Boolean {
        return FormElement.FormElementRules.isEmailVariant(this, inputtype)
    }

    /**
     * Infers the field type from HTML attributes if they are present.
     * Uses `HtmlInfo` to retrieve `type="password"` or `type="email"`.
     * @param viewNode The ViewNode to check HTML attributes.
     * @return The inferred FieldType or null if no specific type is found.
     */
    fun inferHtmlFieldType(viewNode: AssistStructure.ViewNode): FieldType? {
        var inferredType: FieldType? = null

        // Yields null for nodes without htmlInfo, such as native views. Every attribute is
        // scanned, and a later match overwrites an earlier one, so type=password followed by
        // type=email gives EMAIL; other attributes and values are ignored.
        viewNode.htmlInfo?.attributes?.forEach {
            if (BuildConfig.DEBUG) Log.d(logTag, "PAIR $it")

            if ((it.first == "type" && it.second == "password")) {
                inferredType = FieldType.PASSWORD
            } else if ((it.first == "type" && it.second == "email")) {
                inferredType = FieldType.EMAIL
            }
        }

        return inferredType
    }

    /**
     * Infers field types based on an input type and checkable text values.
     * @param inputType The input type of the field (e.g., email, phone, password).
     * @param inferredTypes A mutable set to store the inferred field types.
     * @param checkableStrings A list of text values to analyze for potential field types.
     */
    fun inferFieldTypes(
        inputType: Int,
        inferredTypes: MutableSet<FieldType>,
        checkableStrings: List<String>,
    ) {
        // Results are added to the caller's set, which may already hold the HTML type.
        FormElement.FormElementRules.inferFieldTypes(this, inputType, inferredTypes, checkableStrings)
    }

    /**
     * Does this field have any flags that were set by this class
     * @return true if any flags have been set
     */
    fun hasAnyFlags(): Boolean {
        // Either field counts, so this is true for a name hint that changes only hintFlags.
        return typeFlags != 0 || hintFlags != 0;
    }

    /**
     * Each recognised hint ORs bits into both fields; unrecognised hints are ignored, and a null
     * list is a no-op. Being public, it can also be called after construction to add bits on top
     * of inferred ones.
     */
    fun applyHints(hints: List<String>?) {
        if (hints == null) return
        for (hint in hints) {
            when (hint) {
                // All credit-card hints share one type bit and one hint-flag set.
                View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DAY,
                View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_MONTH,
                View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DATE,
                View.AUTOFILL_HINT_CREDIT_CARD_NUMBER,
                View.AUTOFILL_HINT_CREDIT_CARD_SECURITY_CODE,
                View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_YEAR -> {
                    typeFlags = typeFlags or SaveInfo.SAVE_DATA_TYPE_CREDIT_CARD
                    hintFlags = hintFlags or FieldFlags.creditCardFlags()
                }
                View.AUTOFILL_HINT_EMAIL_ADDRESS -> {
                    typeFlags = typeFlags or SaveInfo.SAVE_DATA_TYPE_EMAIL_ADDRESS
                    hintFlags = hintFlags or FieldFlags.emailFlags()
                }
                View.AUTOFILL_HINT_USERNAME -> {
                    typeFlags = typeFlags or SaveInfo.SAVE_DATA_TYPE_USERNAME
                    hintFlags = hintFlags or FieldFlags.usernameFlags()
                }
                // SAVE_DATA_TYPE_GENERIC is 0, so name and phone hints change only hintFlags.
                View.AUTOFILL_HINT_NAME -> {
                    typeFlags = typeFlags or SaveInfo.SAVE_DATA_TYPE_GENERIC
                    hintFlags = hintFlags or FieldFlags.nameFlags()
                }
                View.AUTOFILL_HINT_PHONE -> {
                    typeFlags = typeFlags or SaveInfo.SAVE_DATA_TYPE_GENERIC
                    hintFlags = hintFlags or FieldFlags.phoneFlags()
                }
                // Removes username and email bits set by earlier hints, but a hint later in the
                // list adds them back.
                View.AUTOFILL_HINT_PASSWORD -> {
                    typeFlags = typeFlags or SaveInfo.SAVE_DATA_TYPE_PASSWORD
                    typeFlags = typeFlags and SaveInfo.SAVE_DATA_TYPE_USERNAME.inv()
                    typeFlags = typeFlags and SaveInfo.SAVE_DATA_TYPE_EMAIL_ADDRESS.inv()
                    hintFlags = hintFlags or FieldFlags.passwordFlags()
                    hintFlags = hintFlags and FieldFlags.emailFlags().inv()
                    hintFlags = hintFlags and FieldFlags.usernameFlags().inv()
                }
                View.AUTOFILL_HINT_POSTAL_ADDRESS,
                View.AUTOFILL_HINT_POSTAL_CODE -> {
                    typeFlags = typeFlags or SaveInfo.SAVE_DATA_TYPE_ADDRESS
                    hintFlags = hintFlags or FieldFlags.postalAddressFlags()
                }
            }
        }
    }

}
