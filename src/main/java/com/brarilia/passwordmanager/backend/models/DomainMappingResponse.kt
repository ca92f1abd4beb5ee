package com.brarilia.passwordmanager.backend.models

import com.brarilia.common.GSONModel

/**
 * One mapping from the domain-mapping service: the domains and packages that belong together, and
 * the ids of related mappings. Lists the service leaves out are null.
 */
class DomainMappingResponse(
    val id: Int,
    val notes: String?,
    val domains: List<Domain>?,
    val packages: List<PackageResponse>?,
    val relatedRealms: List<Int>?
) : GSONModel {
    class Domain(val domain: String) : GSONModel
}
