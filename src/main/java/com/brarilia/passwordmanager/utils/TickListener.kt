package com.brarilia.passwordmanager.utils

/**
 * Listener of [MinuteTimer]: onTick gets the milliseconds until the next period, onFinish runs
 * when a period has elapsed.
 */
interface TickListener {
    fun onTick(millis: Long)

    fun onFinish()
}
