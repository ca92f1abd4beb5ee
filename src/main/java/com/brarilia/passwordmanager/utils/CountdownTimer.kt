package com.brarilia.passwordmanager.utils

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class CountdownTimer : Timer() {

    private val periodMillis = TimeUnit.SECONDS.toMillis(30)

    /**
     * Start the timer; every second the listener gets the seconds left in the current 30-second period.
     *
     * @param countDownListener the listener
     */
    fun startCountdown(countDownListener: (Int) -> Unit) {
        // The first run is immediate, then one run per second; fixed rate catches up with bursts
        // after a delay.
        scheduleAtFixedRate(CountdownTask(countDownListener, this), 0, 1000)
    }

    /**
     * Purges and cancels the timer.
     */
    fun stop() {
        super.purge()
        super.cancel()
    }

    private class CountdownTask(
        private val countDownListener: (Int) -> Unit,
        private val timer: CountdownTimer
    ) : TimerTask() {
        override fun run() {
            val s = System.currentTimeMillis() % timer.periodMillis
            // Range is 1 to 30, never 0: at offset 12345 ms this gives (30000 - 12345) / 1000 =
            // 17, and at offset 0 it gives 30.
            countDownListener(((timer.periodMillis - s) / 1000).toInt())
        }
    }
}
