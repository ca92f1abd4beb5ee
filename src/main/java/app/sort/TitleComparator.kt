/*
 * Parses each title as a date, falling back to date when the title is empty. Titles that are not
 * dates sort last.
 */
package app.sort

import app.breach.api.AccountBreachInfo
import java.util.Comparator

class TitleComparator : Comparator<AccountBreachInfo> {
    val type = this.javaClass
    override fun compare(a1: AccountBreachInfo, a2: AccountBreachInfo) =
        compareDates(
            a1.title.ifEmpty { a1.date },
            a2.title.ifEmpty { a2.date }
        )
}
