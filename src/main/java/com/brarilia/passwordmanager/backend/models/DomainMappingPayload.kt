package com.brarilia.passwordmanager.backend.models

import com.brarilia.common.GSONModel

/**
 * Lookup body for the domain-mapping service: the domains and/or app packages to map.
 */
class DomainMappingPayload(
    val domains: List<String>,
    val packages: List<PackageResponse>
) : GSONModel

/**
 * True only when packages is non-null and has at least one entry.
 */
fun DomainMappingPayload.hasSignature(): Boolean =
        !packages.isNullOrEmpty()
