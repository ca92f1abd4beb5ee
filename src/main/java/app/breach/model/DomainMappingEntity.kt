/*
 * Parent row whose id the domain, package and related tables reference with cascading deletes.
 */
package app.breach.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "tbl_domain_mapping",
    indices = [Index(value = ["id"], unique = true)]
)
class DomainMappingEntity(@PrimaryKey val id: Int, var notes: String?)
