// Stand-in for LoopingViewPager's CustomShapePagerIndicator
// (com.asksira.loopingviewpager.indicator), which Maven Central doesn't serve: a row of the
// caller's unselected dots with the caller's highlighter dot over it, moved with the pager.
package com.asksira.loopingviewpager.indicator

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

class CustomShapePagerIndicator(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var highlighterViewDelegate: (() -> View)? = null
    var unselectedViewDelegate: (() -> View)? = null

    private val spacing = (6 * resources.displayMetrics.density).toInt()
    private val dots = LinearLayout(context).also { addView(it) }
    private var highlighter: View? = null

    fun updateIndicatorCounts(count: Int) {
        dots.removeAllViews()
        highlighter?.let { removeView(it) }
        repeat(count) { index ->
            unselectedViewDelegate?.invoke()?.let { dot ->
                dots.addView(dot)
                if (index < count - 1) (dot.layoutParams as LinearLayout.LayoutParams).marginEnd = spacing
            }
        }
        highlighter = highlighterViewDelegate?.invoke()?.also { addView(it) }
    }

    fun onPageScrolled(position: Int, progress: Float) {
        val from = dots.getChildAt(position) ?: return
        val to = dots.getChildAt(position + 1) ?: from
        highlighter?.translationX = from.left + (to.left - from.left) * progress
    }
}
