/*
 * Mirrors each observed value onto the settings screen's breach checks switch: the value is cast
 * to a nullable Boolean and, when non-null, becomes the switch's checked state, while null leaves
 * the switch unchanged.
 */
package com.brarilia.passwordmanager.settings

import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer

import com.brarilia.passwordmanager.R

class BreachChecksObserver(val activity: SettingsActivity) : Observer<Any?> {
    override fun onChanged(t: Any?) {
        updateBreachChecksSwitch(activity, t as Boolean?)
    }

    private fun updateBreachChecksSwitch(activity: SettingsActivity, settingEnabled: Boolean?) {
        if (settingEnabled != null) {
            activity.findViewById<SwitchCompat>(R.id.switchActivateBreachChecks).isChecked = settingEnabled
        }
    }
}
