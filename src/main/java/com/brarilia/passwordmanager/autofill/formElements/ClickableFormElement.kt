/*
 * Wraps an assist-structure node that takes no typed input but can be clicked and focused. It
 * keeps the node's visible text, id entry and content description so callers can test them against
 * regex patterns. All collection happens in the init block. After construction, texts is only
 * read, through hasTexts and matchesText. The FormElement type checks delegate to
 * FormElementRules, and isEmailVariant passes this element back so the shared rule calls its own
 * class checks.
 */
package com.brarilia.passwordmanager.autofill.formElements

import android.app.assist.AssistStructure
import android.os.Build
import android.util.Log
import android.view.autofill.AutofillId
import android.view.inputmethod.EditorInfo
import androidx.annotation.RequiresApi
import com.brarilia.passwordmanager.BuildConfig
import java.util.regex.Pattern

/**
 * Represents a clickable element (ones that can trigger a login form showing)
 *
 *
 */

@RequiresApi(Build.VERSION_CODES.O)
class ClickableFormElement(
    val viewNode: AssistStructure.ViewNode,
) : FormElement {

    /**
     * Declared above the init block, so it is already set when the debug logs there run, because
     * property initializers and init blocks execute in source order.
     */
    private val logTag: String = ClickableFormElement::class.java.simpleName
    /**
     * Holds only non-empty strings, and stays empty when the node fails the clickable check in
     * init.
     */
    private val texts: MutableList<CharSequence> = mutableListOf()

    fun hasTexts(): Boolean = texts.isNotEmpty()

    fun matchesText(pattern: Pattern): Boolean {
        // Uses find, so a pattern hits any substring: for example, sign finds a hit in
        // sign_in_button. Returns false when texts is empty.
        return texts.any { pattern.matcher(it).find() }
    }

    /**
     * Read straight from the node whatever the init filter decides, so nodes that collect no texts
     * still carry their id.
     */
    val autofillId: AutofillId? = viewNode.autofillId

    init {
        /**
         * Some of these fields may be usable, but they are not included in the final logic
         */
        if (viewNode.inputType == EditorInfo.TYPE_NULL && viewNode.isClickable && viewNode.isFocusable) {
            val textString = viewNode.text
            if (BuildConfig.DEBUG) Log.d(logTag, "ViewNode.text = :$textString")

            val idEntryString = viewNode.idEntry
            if (BuildConfig.DEBUG) Log.d(logTag, "ViewNode.idEntry = :$idEntryString")

            val hintString = viewNode.hint
            if (BuildConfig.DEBUG) Log.d(logTag, "ViewNode.hint = :$hintString")

            val hints = viewNode.autofillHints
            if (BuildConfig.DEBUG) Log.d(logTag, "ViewNode.autofillHints = :$hints")

            val autofillId = viewNode.autofillId
            if (BuildConfig.DEBUG) Log.d(logTag, "ViewNode.autofillId = :$autofillId")

            val contentDescription = viewNode.contentDescription
            if (BuildConfig.DEBUG) Log.d(
                logTag,
                "ViewNode.contentDescription = :$contentDescription"
            )

            /* We'll  try looking in some of the relevant fields to  find a potential match for the
             * field rules */

            if (textString != null && textString.isNotEmpty()) {
                texts.add(textString)
            }
            if (idEntryString != null && idEntryString.isNotEmpty()) {
                texts.add(idEntryString)
            }
            if (contentDescription != null && contentDescription.isNotEmpty()) {
                texts.add(contentDescription)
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

    override fun isEmailVariant(inputtype: Int): Boolean {
        return FormElement.FormElementRules.isEmailVariant(this, inputtype)
    }
}
