/*
 * Groups the breaches read for one domain and picks the newest of them by parsed date. toString
 * serializes the whole object back to JSON with a fresh Gson instance.
 */
package app.breach3

import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.utils.DateHelper
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.Date

class DomainBreaches : GSONModel {

    @SerializedName("domain")
    val domain: String = ""

    /**
     * Without a SerializedName, Gson maps this from the JSON key breaches.
     */
    private val breaches: List<Breach> = emptyList()

    fun findLatestBreach(): Breach? {
        var latestBreach: Breach? = null
        var latestBreachDate: Date? = null

        for (breach: Breach in breaches) {
            val breachDate = breach.date
            if (breachDate != null) {
                val currentBreachDate = DateHelper.parseDate(breachDate, "yyyy-MM-dd")
                val previousDate = latestBreachDate
                // A breach replaces the current pick only when its date parses and is strictly
                // later, so on equal dates the earlier one in the list wins; dates that are null
                // or parse to null are skipped, and the result is null if none parse.
                if (previousDate == null && currentBreachDate != null ||
                    previousDate != null && currentBreachDate != null && previousDate.before(currentBreachDate)
                ) {
                    latestBreachDate = currentBreachDate
                    latestBreach = breach
                }
            }
        }
        return latestBreach
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
