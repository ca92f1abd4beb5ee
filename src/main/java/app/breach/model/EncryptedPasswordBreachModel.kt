/*
 * Room row storing a byte array under a guid primary key, comparing and hashing by array contents
 * rather than array identity.
 */
package app.breach.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "password_breaches_table")

class EncryptedPasswordBreachModel(
    @PrimaryKey
    override var guid: String = "",
    override var value: ByteArray = byteArrayOf()
) : EncryptedPasswordBreach {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EncryptedPasswordBreachModel

        if (guid != other.guid) return false
        // contentEquals compares the bytes, since plain ByteArray equality is by reference;
        // hashCode uses contentHashCode to stay consistent with it.
        if (!value.contentEquals(other.value)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = guid.hashCode()
        result = 31 * result + value.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "EncryptedPasswordBreachedModel(guid=$guid, value=${value.contentToString()})"
    }
}
