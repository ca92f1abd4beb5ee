/*
 * Declares the input-type checks a form element must answer. FormElementRules holds the shared bit
 * tests and the type inference that Field and ClickableFormElement delegate to. inferFieldTypes
 * picks an extra type from the input type and asks FieldRules to classify each distinct string
 * with it. It falls back to PASSWORD only when the set is still empty and the input type is a text
 * password variation.
 */
package com.brarilia.passwordmanager.autofill.formElements

import android.text.InputType
import com.brarilia.passwordmanager.autofill.FieldRules
import com.brarilia.passwordmanager.autofill.FieldType

interface FormElement {
    fun isTextClass(inputtype: Int): Boolean
    fun isNumberClass(inputtype: Int): Boolean
    fun isPasswordVariant(inputtype: Int): Boolean
    fun isPhoneClass(inputtype: Int): Boolean
    fun isEmailVariant(inputtype: Int): Boolean

    object FormElementRules {
        fun inferFieldTypes(
            formElement: FormElement,
            inputType: Int,
            inferredTypes: MutableSet<FieldType>,
            checkableStrings: List<String>,
        ) {
            // For inputType equal to TYPE_CLASS_PHONE, isEmailVariant is false, so extraType
            // becomes USERNAME and its mappingInputType is passed to every getFieldTypes call.
            // With no extra type, null is passed.
            var extraType: FieldType? = null
            if (formElement.isEmailVariant(inputType)) { // if I have an email type, check if it's  a username
                extraType = FieldRules.determineFieldBasedOnInputType(inputType)
            } else if (formElement.isPhoneClass(inputType)) { // if it's a phone, it could also be  a username
                extraType = FieldType.USERNAME
            }

            for (checkableString in checkableStrings.distinct()) {
                val fieldTypes = FieldRules.getFieldTypes(extraType?.mappingInputType, checkableString)
                if (fieldTypes.isNotEmpty()) {
                    inferredTypes.addAll(fieldTypes)
                }
            }

            // For example, TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_PASSWORD with no matching
            // strings yields PASSWORD.
            if (inferredTypes.isEmpty() && formElement.isPasswordVariant(inputType)) {
                inferredTypes.add(FieldType.PASSWORD)
            }
        }

        /**
         * Named infix and binds tighter than !=, so this tests (inputtype and mask) != 0. Since
         * TYPE_CLASS_PHONE is 3, a phone input passes both the text (1) and the number (2) bit
         * tests.
         */
        fun isTextClass(inputtype: Int): Boolean = inputtype and InputType.TYPE_CLASS_TEXT != 0
        fun isNumberClass(inputtype: Int): Boolean = inputtype and InputType.TYPE_CLASS_NUMBER != 0

        fun isPasswordVariant(inputtype: Int): Boolean =
            inputtype == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) ||
                inputtype == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) ||
                inputtype == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)

        /**
         * Requires both low class bits, so phone class (3) passes but text (1) or number (2) alone
         * does not.
         */
        fun isPhoneClass(inputtype: Int): Boolean =
            inputtype and InputType.TYPE_CLASS_PHONE == InputType.TYPE_CLASS_PHONE

        private fun isEmailClass(inputtype: Int): Boolean =
            inputtype == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

        private fun isPasswordClass(inputtype: Int): Boolean =
            inputtype == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                inputtype == (InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_PASSWORD)

        fun isEmailVariant(formElement: FormElement, inputtype: Int): Boolean {

            // Only the exact values TYPE_CLASS_PHONE and TYPE_CLASS_DATETIME are rejected. Any
            // input with the text or number bit set passes, so TYPE_CLASS_TEXT or
            // TYPE_TEXT_VARIATION_PASSWORD counts as an email variant.
            return if (inputtype == InputType.TYPE_CLASS_PHONE || inputtype == InputType.TYPE_CLASS_DATETIME) {
                false
            } else formElement.isTextClass(inputtype) ||
                    formElement.isNumberClass(inputtype) ||
                    isPasswordClass(inputtype) ||
                    isEmailClass(inputtype)
        }
    }
}
