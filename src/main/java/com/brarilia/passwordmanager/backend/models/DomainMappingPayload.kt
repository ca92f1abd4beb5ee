package com.brarilia.passwordmanager.backend.models

/**
 * True only when packages is non-null and has at least one entry.
 */
fun DomainMappingPayload.hasSignature(): Boolean =
        !packages.isNullOrEmpty()
