package app.ui.sorting

import app.breach.api.AccountBreachInfo

/**
 * Reports a toggle on one breach entry; isChecked carries the new state.
 */
interface OptionChangeListener {
    fun onOptionChanged(breachInfo : AccountBreachInfo, isChecked : Boolean)

}
