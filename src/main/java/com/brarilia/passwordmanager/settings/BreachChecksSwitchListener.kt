/*
 * Forwards every check change of a compound button to the activity's setBreachChecksEnabled,
 * passing only the new state.
 */
package com.brarilia.passwordmanager.settings

import android.widget.CompoundButton

class BreachChecksSwitchListener(val activity: SettingsActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        activity.setBreachChecksEnabled(isChecked)
    }
}
