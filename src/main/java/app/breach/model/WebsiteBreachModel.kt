/*
 * Room row for one breached website, built from a DomainBreaches or a HibpBreach; both
 * constructors fill breachId, source and date, and assigning date also parses breachDate, which
 * isOlderThan compares. Equality and hashing look only at domain.
 */
package app.breach.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.breach3.DomainBreaches
import app.breach.hibp.HibpBreach
import com.brarilia.passwordmanager.database.room.entities.BreachSource
import com.brarilia.passwordmanager.utils.DateHelper
import java.util.Date

@Entity(tableName = "website_breaches_table")
class WebsiteBreachModel(
    var domain: String
) {


    // Setting the stored date string also refreshes the parsed breach date
    @ColumnInfo(name = "date")
    var date: String? = null
        set(value) {
            field = value
            // breachDate is @Ignore, so it is not stored and only changes when date is assigned.
            breachDate = DateHelper.parseDate(value, "yyyy-MM-dd")
        }

    @Ignore
    var breachDate: Date? = null

    @PrimaryKey
    var breachId: String = ""

    var source: String = ""

    var description: String? = null

    var title: String? = null

    // A breach without a date on this side counts as older than a dated one
    fun isOlderThan(other: WebsiteBreachModel): Boolean {
        // Example: this 2020-01-10 and other 2021-03-02 gives true; equal dates, or an undated
        // other, give false.
        other.breachDate?.let { other ->
            val current = breachDate
            if (current == null || other.after(current))
                return true
        }
        return false
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WebsiteBreachModel) return false
        if (domain != other.domain) return false
        return true
    }

    /**
     * Two breaches of one domain with different breachId values are equal, so a set keeps only one
     * per domain.
     */
    override fun hashCode(): Int = domain.hashCode()

    override fun toString(): String {
        return "WebsiteBreachModel(domain=$domain)"
    }

    /**
     * Throws when no latest breach is found. The title prefers brariliaLink and falls back to
     * originalLink.
     */
    constructor(brariliaBreach: DomainBreaches) : this(brariliaBreach.domain) {
        val breach = brariliaBreach.findLatestBreach()
            ?: throw RuntimeException("Could not get the most recent breach: $brariliaBreach")
        // Assigning through the property runs the setter, so breachDate is parsed here too.
        date = breach.date
        description = breach.description?.description
        title = breach.description?.brariliaLink ?: breach.description?.originalLink
        breachId = breach.id
        source = BreachSource.BRARILIA_BREACHED_WEBSITE.source
    }

    /**
     * title is not set here and stays null.
     */
    constructor(hibpBreach: HibpBreach) : this(hibpBreach.domain) {
        breachId = hibpBreach.id
        source = BreachSource.HIBP_BREACHED_WEBSITE.source
        date = hibpBreach.date
        description = hibpBreach.description
    }
}
