/*
 * Room entity for one domain string attached to a mapping row through entityId; deleting the
 * parent mapping removes its domains by cascade.
 */
package app.breach.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "tbl_domain",
    indices = [Index(value = ["localId"], unique = true), Index(value = ["entityId"])],
    foreignKeys = [ForeignKey(
        entity = DomainMappingEntity::class,
        parentColumns = ["id"],
        childColumns = ["entityId"],
        onDelete = ForeignKey.CASCADE
    )],
)
class DomainEntity(
    val entityId: Int,
    var domain: String
) {
    /**
     * Left at 0 so Room generates the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var localId: Int = 0

    /**
     * Ignores localId, so a stored row and an unsaved copy with the same entityId and domain
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DomainEntity) return false

        if (entityId != other.entityId) return false
        if (domain != other.domain) return false

        return true
    }

    override fun hashCode(): Int {
        var result = entityId.hashCode()
        result = 31 * result + domain.hashCode()
        return result
    }

    override fun toString(): String {
        return "DomainEntity(entityId=$entityId, domain=$domain)"
    }

}
