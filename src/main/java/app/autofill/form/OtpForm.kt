/*
 * Decides whether the fields form a one-time-code form, caching the answer after the first check.
 */
package app.autofill.form

import com.brarilia.passwordmanager.autofill.FieldType

class OtpForm(fields: List<FormField>) : FormFields(fields) {
    private var cachedOtpOnly: Boolean? = null
    private fun hasOtpOnly(): Boolean? {
        if (cachedOtpOnly == null) {
            var hasOTP = false
            var hasCredentials = false

            fields.forEach {
                when (it.type) {
                    FieldType.OTP -> hasOTP = true
                    FieldType.USERNAME,
                    FieldType.EMAIL,
                    FieldType.PASSWORD -> hasCredentials = true

                    else -> {}
                }
            }
            // True only with an OTP field and no credential field: {OTP} gives true, {OTP,
            // PASSWORD} gives false.
            cachedOtpOnly = hasOTP && !hasCredentials
        }
        return cachedOtpOnly
    }

    fun isOtpForm() : Boolean {
        return hasOtpOnly() == true
    }
}
