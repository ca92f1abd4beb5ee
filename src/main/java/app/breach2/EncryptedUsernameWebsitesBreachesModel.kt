/*
 * Room entity for one breached domain. Equality and the hash use only the domain, so two rows with
 * different guids but the same domain count as one in sets and maps.
 */
package app.breach2

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import app.breach.model.EncryptedPasswordBreach
import app.breach.hibp.HibpBreach

@Entity(tableName = "username_breaches_table")
class EncryptedUsernameWebsitesBreachesModel(var domain: String) :
    EncryptedPasswordBreach {

    /**
     * The breach id goes into breachData, stored as "description". The breach date goes into
     * breachTitle, stored as "dateString", and UsernameBreach later parses it as yyyy-MM-dd.
     */
    constructor(hibpBreach: HibpBreach) : this(hibpBreach.domain) {
        breachData = hibpBreach.id
        breachTitle = hibpBreach.breachDate
    }

    @PrimaryKey
    override var guid: String = ""
    override var value: ByteArray = ByteArray(0)
    @ColumnInfo(name = "dateString")
    var breachTitle: String? = null
    @ColumnInfo(name = "description")
    var breachData: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EncryptedUsernameWebsitesBreachesModel) return false

        return domain == other.domain
    }

    override fun hashCode(): Int {
        return domain.hashCode()
    }

    override fun toString(): String {
        return "EncryptedUsernameWebsitesBreachesModel(domain=$domain)"
    }
}
