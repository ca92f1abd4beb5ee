/*
 * Pairs a username with one stored breach and parses its date.
 */
package app.breach2

import com.brarilia.passwordmanager.utils.DateHelper
import java.util.Date

class UsernameBreach(
    var username: String,
    encryptedUsernameModel: EncryptedUsernameWebsitesBreachesModel
) {
    var guid: String? = encryptedUsernameModel.breachData
    var date: Date? = DateHelper.parseDate(encryptedUsernameModel.breachTitle, "yyyy-MM-dd")
    var domain: String? = encryptedUsernameModel.domain

    /**
     * True when other has a date after this one. An undated this counts as older; an undated other
     * never does.
     */
    fun isOlderThan(other: UsernameBreach): Boolean {
        val currentBreachDate = other.date
        return (currentBreachDate != null && (date == null || currentBreachDate.after(date)))
    }
}
