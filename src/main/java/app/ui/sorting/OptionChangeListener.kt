package app.ui.sorting

import app.breach.api.AccountBreachInfo

/**
 * A row view holder that binds one record; hasAttachment says whether the record has files
 * attached.
 */
interface OptionChangeListener {
    fun bindRecord(item : AccountBreachInfo, hasAttachment : Boolean)

}
