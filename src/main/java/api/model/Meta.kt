/*
 * Gson-mapped meta block of optional flags and contact values, each bound to a snake_case key.
 * Every field defaults to null, so a default instance carries no values, and Gson omits null
 * fields when serializing by default.
 */
package api.model

import com.google.gson.annotations.SerializedName

data class Meta(
         @SerializedName("send_email") var sendEmail: Boolean? = null,
         @SerializedName("send_sms") var sendSms: Boolean? = null,
         @SerializedName("send_verify_email") var sendVerifyEmail: Boolean? = null,
         @SerializedName("email") var email: String? = null,
         @SerializedName("phone_number") var phoneNumber: String? = null,
         @SerializedName("captcha") var captcha: String? = null,
         @SerializedName("third_party_details") var thirdPartyDetails: ThirdPartyDetails? = null,
         @SerializedName("timestamp") var timestamp: String? = null,
         @SerializedName("check_ustc") var checkUstc: Boolean? = null,
         @SerializedName("check_ustc_synchronous") var checkUstcSynchronous: Boolean? = null)
