/*
 * Holds a user's profile, contact, consent and compliance attributes, which Gson maps to
 * snake_case JSON keys such as first_name and status_tfa.
 */
package api.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null, so a payload built through
 * Resource.applyAttributes starts empty and only the fields the setup lambda assigns get values.
 * Boolean fields are Boolean?, so a missing key stays distinct from false. Fields such as phone,
 * isNew, optin, state and the tfa ones are private. They can be set through the constructor or by
 * Gson, but other Kotlin code cannot read or change them afterwards.
 */
data class UserAttributes(
    @SerializedName("first_name")
    var firstName: String? = null,

    @SerializedName("last_name")
    var lastName: String? = null,

    @SerializedName("email")
    var email: String? = null,

    @SerializedName("password")
    var password: String? = null,

    @SerializedName("phone")
    private var phone: String? = null,

    @SerializedName("language")
    var language: String? = null,

    @SerializedName("country")
    var country: String? = null,

    @SerializedName("is_new")
    private var isNew: Boolean? = null,

    @SerializedName("optin")
    private var optin: String? = null,

    @SerializedName("fb_id")
    private var fbId: String? = null,

    @SerializedName("gg_id")
    private var ggId: String? = null,

    @SerializedName("state")
    private var state: String? = null,

    @SerializedName("status_tfa")
    private var statusTfa: String? = null,

    @SerializedName("phone_tfa")
    private var phoneTfa: String? = null,

    @SerializedName("profile_image_small")
    var profilePicSmallUrl: String? = null,

    @SerializedName("password_not_set")
    private var passwordNotSet: Boolean? = null,

    @SerializedName("gdpr_confirm")
    var gdprConfirm: String? = null,

    @SerializedName("gdpr_consent")
    var gdprConsent: String? = null,

    @SerializedName("crm_id")
    var crmId: String? = null,

    @SerializedName("status_us_compliance_approved")
    var statusUsComplianceApproved: Boolean? = null,

    @SerializedName("status_us_compliance_requested")
    var statusUsComplianceRequested: String? = null,

    @SerializedName("status_us_compliance_verified_date")
    var statusUsComplianceVerifiedDate: String? = null
) : BaseAttributes()
