package com.brarilia.passwordmanager.utils

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.view.autofill.AutofillManager
import com.brarilia.passwordmanager.AppPreferences

/**
 * State of the two fill paths: the system autofill service and the overlay drawn by the
 * accessibility service.
 */
object AutofillSetupHelper {

    @JvmStatic
    val instance: AutofillSetupHelper
        get() = this

    /** True when the app may draw over other apps (needed by the accessibility overlay). */
    @JvmStatic
    fun canShowOverlay(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** True when this app is the enabled system autofill service. */
    @JvmStatic
    fun isAutofillEnabled(context: Context): Boolean =
        context.getSystemService(AutofillManager::class.java)?.let {
            it.isAutofillSupported && it.hasEnabledAutofillServices()
        } ?: false

    /** The first-run autofill prompt is wanted while autofill is off and the user has not turned the prompt down. */
    fun shouldShowAutofillPrompt(activity: Activity): Boolean =
        !AppPreferences.isAutofillFtuDisabled(activity) && !isAutofillEnabled(activity)
}
