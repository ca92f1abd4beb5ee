package app.sort

import app.breach.api.AccountBreachInfo
import java.util.Comparator

class AccountComparator : Comparator<AccountBreachInfo> {
    /**
     * An empty lastUsedDate falls back to title; a blank title, whitespace included, falls back to date.
     */
    override fun compare(a1: AccountBreachInfo, a2: AccountBreachInfo) =
        compareDates(
            a1.lastUsedDate.ifEmpty { a1.title.ifBlank { a1.date } },
            a2.lastUsedDate.ifEmpty { a2.title.ifBlank { a2.date } }
        )
}
