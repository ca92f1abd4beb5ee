/*
 * Room generates the SQL for the abstract methods. They read domain mappings by package, id,
 * related-realm link or domain, and they write the four tables in batches. The @Transaction reads
 * load each mapping together with its relations, and deleteAll clears all four tables as one unit.
 */
package data.domain

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import app.breach.model.DomainEntity
import app.breach.model.DomainMappingEntity
import app.breach.model.DomainMappingWithRelations
import app.breach.model.PackageEntity
import app.breach.model.RelatedEntity

/**
 * Domain mappings with their domains, app packages and related mappings, used by DomainMappingRepo.
 */
@Dao
abstract class DomainMappingDao {
    @Query("SELECT * FROM tbl_package WHERE name = :packageName")
    abstract fun findPackagesByName(packageName: String): List<PackageEntity>

    /**
     * Matches only rows with both this exact signature and this name, while findPackagesByName
     * ignores the signature.
     */
    @Query("SELECT * FROM tbl_package WHERE signature = :signature AND name = :packageName")
    abstract fun findPackages(signature: String, packageName: String): List<PackageEntity>

    @Transaction
    @Query("SELECT * FROM tbl_domain_mapping WHERE id IN (:ids)")
    abstract fun findMappingsByIds(ids: Array<Int>): List<DomainMappingWithRelations>

    /**
     * The mappings that the given mappings name as related realms.
     */
    @Transaction
    @Query("SELECT * FROM tbl_domain_mapping WHERE id IN (SELECT relatedRealm FROM tbl_related_domains WHERE entityId IN (:ids))")
    abstract fun findRelatedMappings(ids: Array<Int>): List<DomainMappingWithRelations>

    /**
     * Reaches mappings through tbl_domain's entityId link, so a mapping is returned when any of
     * its domain rows equals the given string exactly.
     */
    @Transaction
    @Query("SELECT * FROM tbl_domain_mapping WHERE id IN (SELECT entityId FROM tbl_domain WHERE domain = :domain)")
    abstract fun findMappingsByDomain(domain: String): List<DomainMappingWithRelations>

    /**
     * REPLACE means a mapping whose key already exists is deleted and inserted again rather than
     * failing the batch; the other inserts below behave the same way.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertMappings(mappings: List<DomainMappingEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertDomains(domains: List<DomainEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertPackages(packages: List<PackageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertRelatedRealms(relatedRealms: List<RelatedEntity>)

    @Query("DELETE FROM tbl_domain")
    abstract fun deleteDomains()

    @Query("DELETE FROM tbl_package")
    abstract fun deletePackages()

    @Query("DELETE FROM tbl_related_domains")
    abstract fun deleteRelatedRealms()

    @Query("DELETE FROM tbl_domain_mapping")
    abstract fun deleteMappings()

    /**
     * Runs the four deletes in one transaction, so either every table is emptied or, if a delete
     * fails, none of them is.
     */
    @Transaction
    open fun deleteAll() {
        deleteDomains()
        deletePackages()
        deleteRelatedRealms()
        deleteMappings()
    }
}
