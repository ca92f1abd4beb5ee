/*
 * Decides when to ask the user for an app rating and records the outcome, keeping all state in
 * preferences. That state covers first-run time, delightful-action count, how often and when the
 * prompt was last shown, the last "not now" time, the last rating and an opt-out flag. Callers
 * record first run and delightful actions, then call showRateMe, which checks shouldShowRateMe and
 * shows the dialog now or after a delay; showing it stamps the shown time. The dialog's answer
 * arrives as a RatingUpdatedEvent through the default EventBus.
 */
package app.rateme

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.dialog.RateMeDialogFragment
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.utils.AppUtils
import prefs.PrefsUtils
import de.greenrobot.event.EventBus
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

object RateMeManager {
    private val TAG = RateMeManager::class.java.simpleName
    private const val OPT_OUT_KEY = "rateme_opt_out"

    private const val TIME_OF_FIRST_RUN_MS_KEY = "rateme_time_of_first_run_ms"
    private const val TIME_OF_LAST_RATE_ME_SHOWN_KEY = "rateme_time_of_last_rate_me_shown"
    private const val TIMES_RATEME_WAS_SHOWN_KEY = "rateme_times_rateme_was_shown"
    private const val DELIGHTUL_ACTIONS_NO_KEY = "rateme_delightfull_actions_no"
    private const val LAST_RATING_KEY = "rateme_last_rating"
    private const val TIME_NOT_NOW_WAS_PRESSED_KEY = "time_not_now_was_pressed"


    private val SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1)
    private val WEEK_MILLIS = TimeUnit.DAYS.toMillis(7)
    private val MONTH_MILLIS = TimeUnit.DAYS.toMillis(30)
    private val THREE_MONTHS_MILLIS = TimeUnit.DAYS.toMillis(30 * 3)

    private val appContext = PManagerApplication.instance

    /**
     * Registration happens on first access to the object, so onEvent receives nothing until some
     * member has been used.
     */
    init {
        EventBus.getDefault().register(this)
    }

    fun shouldShowRateMe(): Boolean {
        if (isOptedOut) return false

        if (delightfulActionsNo >= 10) {
            val lastShownTime = lastRateMeShown
            // Requires ten or more delightful actions, then any one of three cases. "Not now" was
            // pressed after the last showing and a month has passed since that showing; or it was
            // shown before and three months have passed; or it was never shown and a week has
            // passed since first run. Example: never shown, first run eight days ago, 12 actions
            // gives true. An unrecorded first run reads as 0, so the week test passes at once.
            if ((timeNotNowPressed > lastShownTime) &&
                (System.currentTimeMillis() - lastShownTime >= MONTH_MILLIS) ||
                (lastShownTime > 0) &&
                (THREE_MONTHS_MILLIS <= System.currentTimeMillis() - lastRateMeShown) ||
                        ((lastShownTime == 0L) && (WEEK_MILLIS <= System.currentTimeMillis() - firstRunTime))) {
                return true
            }
        }
        return false
    }

    /**
     * Zeroes every counter and timestamp and clears the opt-out flag; first run stays 0 until
     * recordFirstRunTime is called again.
     */
    fun reset() {
        PrefsUtils.putLong(appContext, TIME_OF_FIRST_RUN_MS_KEY, 0L)
        PrefsUtils.putInt(appContext, TIMES_RATEME_WAS_SHOWN_KEY, 0)
        PrefsUtils.putLong(appContext, TIME_OF_LAST_RATE_ME_SHOWN_KEY, 0L)
        PrefsUtils.putLong(appContext, DELIGHTUL_ACTIONS_NO_KEY, 0L)
        PrefsUtils.putLong(appContext, TIME_NOT_NOW_WAS_PRESSED_KEY, 0L)
        saveOptOut(false)
        saveLastRating(0)
    }

    val isOptedOut: Boolean
        get() = PrefsUtils.getBoolean(appContext, OPT_OUT_KEY, false)

    val delightfulActionsNo: Long
        get() = PrefsUtils.getLong(appContext, DELIGHTUL_ACTIONS_NO_KEY, 0)

    val timeNotNowPressed: Long
        get() = PrefsUtils.getLong(appContext, TIME_NOT_NOW_WAS_PRESSED_KEY, 0)

    val firstRunTime: Long
        get() = PrefsUtils.getLong(appContext, TIME_OF_FIRST_RUN_MS_KEY, 0)

    val lastRateMeShown: Long
        get() = PrefsUtils.getLong(appContext, TIME_OF_LAST_RATE_ME_SHOWN_KEY, 0)

    val timesShown: Int
        get() = PrefsUtils.getInt(appContext, TIMES_RATEME_WAS_SHOWN_KEY, 0)

    fun recordFirstRunTime() {
        if (firstRunTime == 0L) PrefsUtils.putLong(appContext, TIME_OF_FIRST_RUN_MS_KEY, System.currentTimeMillis())
    }

    fun incrementDelightfulActions() {
        PrefsUtils.putLong(appContext, DELIGHTUL_ACTIONS_NO_KEY, delightfulActionsNo + 1)
    }

    fun saveLastRating(rating : Int) {
        PrefsUtils.putInt(appContext, LAST_RATING_KEY, rating)
    }

    fun recordNotNowPressed() {
        PrefsUtils.putLong(appContext, TIME_NOT_NOW_WAS_PRESSED_KEY, System.currentTimeMillis())
    }

    fun recordRateMeShown() {
        PrefsUtils.putInt(appContext, TIMES_RATEME_WAS_SHOWN_KEY, timesShown + 1)
        PrefsUtils.putLong(appContext, TIME_OF_LAST_RATE_ME_SHOWN_KEY, System.currentTimeMillis())
    }

    fun saveOptOut(value: Boolean = true) {
        PrefsUtils.putBoolean(appContext, OPT_OUT_KEY, value)
    }

    fun onEvent(event: RateMeDialogFragment.Companion.RatingUpdatedEvent) {
        // A zero response without "not now" is ignored entirely, including the don't-show-again
        // choice.
        if (event.response == 0 && !event.notNow) return

        if (!event.notNow) {
            saveLastRating(event.response)
            // Days since first run come from integer division of the millisecond difference.
            Tracking.trackFeedbackRating(true, event.response, ((System.currentTimeMillis() - firstRunTime) / 1000 / 60 / 60 / 24).toInt())

            AppUtils.openPlayStoreListing(appContext)
        } else {
            recordNotNowPressed()
        }

        if (event.dontShowAgain) saveOptOut()
    }

    fun showRateMeDialog(activity: FragmentActivity?) {
        if (activity == null) return
        val fm = activity.supportFragmentManager

        RateMeDialogFragment.showDialog(
            fm,
            appContext.getString(R.string.rateme_title),
            appContext.getString(R.string.rateme_desc),
            appContext.getString(R.string.rateme_submit),
            appContext.getString(R.string.not_now),
            iconRes = R.mipmap.ic_big_stars,
            dontShowAgainText = "Don't show again")
        recordRateMeShown()
    }

    /**
     * With isDelayed, the dialog is posted to the activity's main looper. After millis it is shown
     * only if the activity still exists and has window focus. The reference must still hold an
     * activity at call time in that case.
     */
    fun showRateMe(activityRef: WeakReference<FragmentActivity?>, isDelayed: Boolean = false, millis: Long = SECOND_MILLIS) {
        if (!RateMeManager.shouldShowRateMe()) return

        if (isDelayed) {
            val handler = MainHandler(activityRef.get()?.mainLooper!!)
            handler.postDelayed( {showDialogIfFocused(activityRef)}, millis)
        } else {
            showRateMeDialog(activityRef.get())
        }
    }

    private fun showDialogIfFocused(activityRef: WeakReference<FragmentActivity?>) {
        val activity = activityRef.get()
        if (activity != null && activity.hasWindowFocus()) showRateMeDialog(activityRef.get())
    }

    class MainHandler(looper: Looper): Handler(looper)
}
