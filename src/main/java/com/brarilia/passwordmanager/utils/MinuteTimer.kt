package com.brarilia.passwordmanager.utils

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * Timer that ticks every 30 seconds, aligned to the wall clock.
 */
class MinuteTimer : Timer() {
    private val periodMillis = TimeUnit.SECONDS.toMillis(30)
    /**
     * Computed once at construction, not at start(). At 12:00:10.000 this is 20000 ms; exactly on
     * a boundary it is a full 30000 ms.
     */
    private var initialDelay: Long = periodMillis - (System.currentTimeMillis().toDouble() % periodMillis).toLong()  // delay until the next 30-second boundary

    /**
     * Start the timer and set initial tick. Tick period defined at timer creation.
     *
     * @param countDownListener the listener
     */
    fun start(countDownListener: TickListener) {
        // Receives the delay in milliseconds before the first period tick, not a count of seconds.
        countDownListener.onTick(initialDelay)
        scheduleAtFixedRate(MinuteTickTask(countDownListener), initialDelay, periodMillis)
    }

    /**
     * Purges and cancels the timer.
     */
    fun stop() {
        super.purge()
        // A cancelled Timer cannot schedule again, so a stopped instance cannot be restarted.
        super.cancel()
    }

    private class MinuteTickTask(private val countDownListener: TickListener) : TimerTask() {
        override fun run() {
            countDownListener.onFinish()
        }
    }
}
