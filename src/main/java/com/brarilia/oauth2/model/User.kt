/*
 * One user account as a JSON:API resource of type users, with profile, contact, partner,
 * two-factor and GDPR fields, all nullable.
 */
package com.brarilia.oauth2.model

import app.network.PartnerInfo
import com.brarilia.common.GSONModel
import com.gustavofao.jsonapi.Models.Resource
import annotations.ApiField
import annotations.ResourceType

@ResourceType("users")
class User : Resource(), GSONModel {
    var language: String? = null
    var country: String? = null
    var state: String? = null

    /**
     * Reads false whenever unset or set to null, so a user counts as not new unless true was
     * stored.
     */
    @ApiField("is_new")
    var new: Boolean? = null
        get() = field ?: false

    @ApiField("first_name")
    var firstName: String? = null

    @ApiField("last_name")
    var lastName: String? = null

    var email: String? = null
    var phone: String? = null
    var optin: String? = null
    var password: String? = null
    var key: String? = null
    var partner: PartnerInfo? = null

    /**
     * The CRM id and the Facebook id are Ints, so a value beyond Int range cannot be held here.
     */
    @ApiField("crm_id")
    var crmId: Int? = null

    @ApiField("fb_id")
    var fbId: Int? = null
    var beta_tester: Int? = null

    /**
     * The four image sizes are separate strings, and nothing here derives one from another.
     */
    @ApiField("profile_image_small")
    var profileImageSmall: String? = null

    @ApiField("profile_image_medium")
    var profileImageMedium: String? = null

    @ApiField("profile_image_large")
    var profileImageLarge: String? = null

    @ApiField("profile_image_full")
    var profileImageFull: String? = null

    @ApiField("phone_tfa")
    var phoneTfa: String? = null

    @ApiField("status_tfa")
    var statusTfa: String? = null
    /**
     * GDPR fields stay raw strings, with no parsing or validation in this class.
     */
    var gdpr_confirm: String? = null
    var gdpr_consent: String? = null
}
