/*
 * One event for a device, typed device-events, with its type, date, hardware id and parameters as
 * raw strings, plus the related Device.
 */
package com.brarilia.oauth2.model

import com.brarilia.common.GSONModel
import com.gustavofao.jsonapi.Models.Resource
import annotations.ResourceType

@ResourceType("device-events")
class DeviceEvent : Resource(), GSONModel {

    var event_type: String? = null
    var event_date: String? = null
    var hardware_id: String? = null
    var event_parameters: String? = null
    var device: Device? = null
}
