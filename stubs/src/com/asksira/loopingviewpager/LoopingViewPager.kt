// Stand-in for LoopingViewPager (com.asksira.loopingviewpager), which Maven Central doesn't serve:
// a ViewPager that, while auto-scroll runs, turns to the next page every 5 seconds, from the last
// back to the first, and reports the swipe progress for its page indicator.
package com.asksira.loopingviewpager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class LoopingViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    private val interval = 5000L
    private val autoScrollHandler = Handler(Looper.getMainLooper())
    private val autoScroll = object : Runnable {
        override fun run() {
            val count = adapter?.count ?: 0
            if (count > 1) setCurrentItem((currentItem + 1) % count, true)
            autoScrollHandler.postDelayed(this, interval)
        }
    }

    /** Called with the page being left and how far (0 to 1) it has moved towards the next. */
    var onIndicatorProgress: ((selectingPosition: Int, progress: Float) -> Unit)? = null

    val indicatorCount: Int
        get() = adapter?.count ?: 0

    init {
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                onIndicatorProgress?.invoke(position, positionOffset)
            }
        })
    }

    fun pauseAutoScroll() {
        autoScrollHandler.removeCallbacks(autoScroll)
    }

    fun resumeAutoScroll() {
        pauseAutoScroll()
        autoScrollHandler.postDelayed(autoScroll, interval)
    }
}
