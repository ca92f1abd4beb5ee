/*
 * Maps the user's lock-timeout choices onto a stored unlock grace period in milliseconds. Manager
 * reads that period from SettingsStore and returns the matching option, or MIN5 if none matches.
 * select stores the period of the option at a list position, so positions must follow
 * availableOptions order.
 */
package com.brarilia.passwordmanager.settings

import android.content.Context
import android.os.Build
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import settings.SettingsStore
import java.util.concurrent.TimeUnit

object LockOptions {
    val defaultOption = LockOptionsEnum.MIN5
    val availableOptions: List<LockOptionsEnum>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LockOptionsEnum.values().toList()
        } else {
            listOf(LockOptionsEnum.ALWAYS, LockOptionsEnum.MIN5)
        }

    fun getOptions(): List<LockOptionsEnum> = availableOptions

    val manager = Manager()

    /**
     * The chosen option is kept as the unlock grace period; a stored period that matches no
     * available option reads as the default.
     */
    class Manager {
        fun current(): LockOptionsEnum =
            availableOptions.firstOrNull { it.gracePeriod == SettingsStore.getUnlockGracePeriod() } ?: defaultOption

        fun select(context: Context, position: Int) {
            // A position outside availableOptions throws IndexOutOfBoundsException.
            SettingsStore.setUnlockGracePeriod(availableOptions[position].gracePeriod)
        }
    }

    enum class LockOptionsEnum constructor(private val resId: Int, val gracePeriod: Long) {
        ALWAYS(R.string.lock_always, 0L),
        MIN5(R.string.lock_min5, TimeUnit.MINUTES.toMillis(5)),
        MIN30(R.string.lock_min30, TimeUnit.MINUTES.toMillis(30)),
        HOUR1(R.string.lock_hour1, TimeUnit.HOURS.toMillis(1)),
        OFF(R.string.off, Long.MAX_VALUE);

        /**
         * The label is read from the application's string resources each time it is called.
         */
        override fun toString() = PManagerApplication.instance.getString(resId)

        /** Position in availableOptions, the same numbering the spinner uses. */
        val index: Int
            get() = availableOptions.indexOf(this)
    }
}
