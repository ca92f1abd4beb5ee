/*
 * Room query result that embeds one mapping row and loads the domain, package and related rows
 * whose entityId matches that row's id.
 */
package app.breach.model

import androidx.room.Embedded
import androidx.room.Relation

class DomainMappingWithRelations() {
    @Embedded
    var entity: DomainMappingEntity? = null

    /**
     * Each list starts empty and is replaced by Room with the matching child rows.
     */
    @Relation(parentColumn = "id", entityColumn = "entityId")
    var domains: List<DomainEntity> = arrayListOf()

    @Relation(parentColumn = "id", entityColumn = "entityId")
    var packages: List<PackageEntity> = arrayListOf()

    @Relation(parentColumn = "id", entityColumn = "entityId")
    var relatedRealms: List<RelatedEntity> = arrayListOf()


    override fun toString(): String {
        return "DomainMapping(entity=$entity, domains=$domains, packages=$packages, relatedRealms=$relatedRealms)"
    }

}
