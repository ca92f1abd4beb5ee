/*
 * Treats a set of fields as a login form when at least one is a username, email or password field.
 */
package app.autofill.form

import com.brarilia.passwordmanager.autofill.FieldType

class LoginForm(fields: List<FormField>) : FormFields(fields) {
    private var credentialsCache: Boolean? = null

    //checks if the form has credentials (using cache)
    fun hasCredentials(): Boolean? {
        // Computed on the first call and cached, so later changes to the fields list are not seen;
        // once set, the result is never null.
        if (credentialsCache == null) {
            var hasCredentials = false
            fields.forEach {
                when (it.type) {
                    FieldType.USERNAME,
                    FieldType.EMAIL,
                    FieldType.PASSWORD -> {
                        hasCredentials = true
                    }
                    else -> {}
                }
            }
            credentialsCache = hasCredentials
        }
        return credentialsCache
    }
    fun isLoginForm() : Boolean {
        return hasCredentials() == true
    }

}
