package app.sort

import com.brarilia.passwordmanager.utils.DateHelper
import java.util.Date

/**
 * Orders newer dates first; dates that cannot be parsed go last.
 */
fun compareDates(
    strDate1: String,
    strDate2: String,
    dateParsePattern: String = "yyyy-MM-dd'T'HH:mm:ss"
): Int {
    val date1: Date? = DateHelper.parseDate(strDate1, dateParsePattern)
    val date2: Date? = DateHelper.parseDate(strDate2, dateParsePattern)

    // Two unparsable strings give null == null, so they tie.
    return if (date1 == date2) { // same date
        0
    } else if (date1 != null) {
        if (date2 == null) {
            -1
        } else if (date1.after(date2)) {
            -1
        } else if (date1.before(date2)) {
            1
        } else {
            0
        }
    } else { // date2 before
        // Only date1 failed to parse, so it sorts after date2.
        1
    }
}
