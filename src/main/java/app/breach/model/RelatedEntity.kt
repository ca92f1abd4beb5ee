/*
 * Room entity recording that the mapping row named by entityId is related to the value
 * relatedRealm; a cascade delete follows the parent.
 */
package app.breach.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "tbl_related_domains",
    indices = [Index(value = ["localId"], unique = true), Index(value = ["entityId"])],
    foreignKeys = [ForeignKey(
        entity = DomainMappingEntity::class,
        parentColumns = ["id"],
        childColumns = ["entityId"],
        onDelete = ForeignKey.CASCADE
    )]
)
class RelatedEntity(
    val entityId: Int,
    val relatedRealm: Int
) {
    /**
     * Default 0 lets Room auto-generate the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var localId: Int = 0


    /**
     * localId is left out, so two rows pairing the same entityId with the same relatedRealm are
     * equal even after separate inserts.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RelatedEntity) return false

        if (entityId != other.entityId) return false
        if (relatedRealm != other.relatedRealm) return false

        return true
    }

    override fun hashCode(): Int {
        var result = entityId.hashCode()
        result = 31 * result + relatedRealm.hashCode()
        return result
    }

    override fun toString(): String {
        return "RelatedEntity(entityId=$entityId, relatedRealm=$relatedRealm)"
    }

}
