/*
 * Classifies one accessibility node as a form field type. A password node is typed directly.
 * Otherwise the constructor collects the node's description, text, stripped view id and hint, and
 * hands them with the input type to the shared FormElement rules, which may add candidate types.
 * inferType then picks one of those candidates. The result stays in type, which remains null when
 * nothing is recognized.
 */
package app.autofill.form

import android.view.accessibility.AccessibilityNodeInfo
import com.brarilia.passwordmanager.autofill.FieldType
import com.brarilia.passwordmanager.autofill.formElements.Field
import com.brarilia.passwordmanager.autofill.formElements.FormElement

class FormField(val node: AccessibilityNodeInfo) : FormElement {

    private val simpleName = Field::class.java.simpleName
    var type: FieldType? = null
        private set(value) {
            field = value
        }

    init {
        if (node.isPassword) {
            type = FieldType.PASSWORD
        } else {
            // Insertion-ordered set, so the order in which candidates are added decides which one
            // inferType keeps.
            val identifiers = mutableSetOf<FieldType>()
            val stringsToCheck = mutableListOf<String>()
            if (node.contentDescription != null) {
                stringsToCheck += node.contentDescription.toString()
            }
            if (node.text != null) {
                stringsToCheck += node.text.toString()
            }
            if (node.viewIdResourceName != null) {
                // Drops the package id prefix, so a view id of pkg:id/user_email is matched as
                // user_email.
                stringsToCheck += node.viewIdResourceName.replace("${node.packageName}:id/", "")
            }

            // Unlike description and text, a blank hint is skipped.
            if (!node.hintText.isNullOrBlank()) {
                stringsToCheck += node.hintText.toString()
            }
            classifyInputType(node.inputType, identifiers, stringsToCheck)
            inferType(identifiers)
        }
    }

    override fun isTextClass(inputType: Int): Boolean =
        FormElement.FormElementRules.isTextClass(inputType)

    override fun isNumberClass(inputType: Int): Boolean =
        FormElement.FormElementRules.isNumberClass(inputType)

    override fun isPasswordVariant(inputType: Int): Boolean =
        FormElement.FormElementRules.isPasswordVariant(inputType)

    override fun isPhoneClass(inputType: Int): Boolean =
        FormElement.FormElementRules.isPhoneClass(inputType)

    override fun isEmailVariant(inputType: Int): Boolean =
        FormElement.FormElementRules.isEmailVariant(this, inputType)

    fun classifyInputType(
        inputType: Int,
        identifiers: MutableSet<FieldType>,
        stringsToCheck: MutableList<String>
    ) =
        FormElement.FormElementRules.inferFieldTypes(
            this,
            inputType,
            identifiers,
            stringsToCheck
        )

    /**
     * Each recognized candidate overwrites type, so the last one in iteration order wins: {EMAIL,
     * USERNAME} gives USERNAME. Other types are ignored, and an empty set leaves type unchanged.
     */
    fun inferType(identifiers: Set<FieldType>) {
        identifiers.forEach {
            when (it) {

                FieldType.PASSWORD -> {
                    type = FieldType.PASSWORD
                }

                FieldType.EMAIL -> {
                    type = FieldType.EMAIL
                }

                FieldType.USERNAME -> {
                    type = FieldType.USERNAME

                }
                FieldType.OTP -> {
                    type = FieldType.OTP
                }

                else -> {}
            }
        }
    }

    fun hasType(): Boolean {
        return type != null
    }
}
