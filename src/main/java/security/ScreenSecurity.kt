/*
 * Keeps one activity out of screenshots and screen recordings by setting FLAG_SECURE on its
 * window.
 */
package security

import android.app.Activity
import android.view.WindowManager

object ScreenSecurity {
    /**
     * Sets FLAG_SECURE on the activity's window.
     */
    @JvmStatic
    fun secure(activity: Activity) {
        activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }
}
