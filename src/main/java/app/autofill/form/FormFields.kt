/*
 * Base for a detected form: holds the scanned fields, returns the first field of a given type or
 * null, and recycles every field's node when done.
 */
package app.autofill.form

import com.brarilia.passwordmanager.autofill.FieldType

abstract class FormFields(val fields: List<FormField>) {
    fun findEmailField() : FormField? {
        return fields.firstOrNull{
            it.type == FieldType.EMAIL
        }
    }
    fun findOtpField() : FormField? {
        return fields.firstOrNull{
            it.type == FieldType.OTP
        }
    }
    fun findPasswordField() : FormField? {
        return fields.firstOrNull{
            it.type == FieldType.PASSWORD
        }
    }
    fun findUsernameField() : FormField? {
        return fields.firstOrNull{
            it.type == FieldType.USERNAME
        }
    }

    /**
     * A node that is already recycled throws IllegalStateException, which is swallowed so the
     * remaining nodes still get recycled; no node may be used afterwards.
     */
    fun recycleNodes(){
        fields.forEach {
           try {
               it.node.recycle()
           }catch (autofillException: IllegalStateException){
               //Catch an exception in case a node is already recycled from the get go.
           }
        }
    }
}
