/*
 * Holds one device record as a JSON:API resource of type devices, with nullable fields for
 * platform, hardware, ownership and lifecycle dates.
 */
package com.brarilia.oauth2.model

import app.network.PartnerInfo
import com.brarilia.common.GSONModel
import com.gustavofao.jsonapi.Models.Resource
import annotations.ApiField
import annotations.ResourceType

@ResourceType("devices")
class Device : Resource(), GSONModel {

    var country: String? = null
    var os: String? = null

    @ApiField("agent_version")
    var appVersion: String? = null

    var os_type: String? = null
    var os_version: String? = null

    @ApiField("hardware_id")
    var hardwareId: String? = null
    var name: String? = null
    var model: String? = null
    var brand: String? = null
    var state: String? = null
    var partner: PartnerInfo? = null
    var others: Map<String, *>? = null

    /**
     * Reads as false when never set, so callers never see null; assigning null still stores null
     * and reads back as false.
     */
    var hidden: Boolean? = null
        get() = field ?: false

    @ApiField("type")
    var deviceType: String? = null

    @ApiField("user_state")
    var userState: Int? = null

    /**
     * All dates are kept as raw strings, and nothing in this class parses them.
     */
    @ApiField("date_added")
    var dateAdded: String? = null

    @ApiField("date_churned")
    var dateChurned: String? = null

    @ApiField("date_updated")
    var dateUpdated: String? = null

    @ApiField("last_online")
    var lastOnline: String? = null
}
