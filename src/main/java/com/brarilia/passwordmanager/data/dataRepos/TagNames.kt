/*
 * Flattens mapping records into one mutable list of their domain strings, in record-then-domain
 * order, keeping duplicates.
 */
package com.brarilia.passwordmanager.data.dataRepos

import app.breach.model.DomainMappingWithRelations

fun List<DomainMappingWithRelations>.toDomainNames() = mutableListOf<String>().apply {
    for (domainMappingWithRelations in this@toDomainNames) {
        for (domainData in domainMappingWithRelations.domains) {
            add(domainData.domain)
        }
    }
}
