/*
 * Room entity linking a package name and signature to a mapping row via entityId; these rows are
 * removed by cascade when that mapping is deleted.
 */
package app.breach.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "tbl_package",
    indices = [Index(value = ["localId"], unique = true), Index(value = ["entityId"])],
    foreignKeys = [ForeignKey(
        entity = DomainMappingEntity::class,
        parentColumns = ["id"],
        childColumns = ["entityId"],
        onDelete = ForeignKey.CASCADE
    )]
)
class PackageEntity(
    val entityId: Int,
    val name: String,
    val signature: String
) {
    /**
     * 0 marks an unsaved row; Room assigns the real key when the row is inserted.
     */
    @PrimaryKey(autoGenerate = true)
    var localId: Int = 0

    /**
     * Equality and hashCode use entityId, name and signature but not localId, so copies with
     * different generated keys compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PackageEntity) return false

        if (entityId != other.entityId) return false
        if (name != other.name) return false
        if (signature != other.signature) return false

        return true
    }

    override fun hashCode(): Int {
        var result = entityId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + signature.hashCode()
        return result
    }

    override fun toString(): String {
        return "PackageEntity(entityId=$entityId, name=$name, signature=$signature)"
    }


}
