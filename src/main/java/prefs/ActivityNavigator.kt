package prefs

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

object ActivityNavigator {

    /** Starts [intent] when some activity handles it; false when none does. */
    @JvmStatic
    fun tryStartActivity(context: Context, intent: Intent): Boolean =
        try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
}
