package app.network

import annotations.ResourceType
import com.brarilia.common.GSONModel
import com.gustavofao.jsonapi.Models.Resource

/**
 * The partner a user or device is registered under; only its id is sent.
 */
@ResourceType("partners")
class PartnerInfo : Resource(), GSONModel {
    var id: String? = null
}
