/*
 * Draws a full-width bar, tinted with colorBorder, that shows the time left in a 30-second window.
 * It does this by sliding right, out of its parent, until it is fully off the right edge when the
 * time runs out. animateProgress cancels any running animation, then starts a TranslateAnimation
 * whose start offset comes from remainingFraction.
 */
package com.brarilia.passwordmanager.authenticator.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.core.content.ContextCompat
import com.brarilia.passwordmanager.R
import java.math.BigDecimal
import java.util.concurrent.TimeUnit

class AuthProgressView constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
    View(context, attrs, defStyle) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private val durationMillis = TimeUnit.SECONDS.toMillis(30)

    /**
     * Turns the remaining time into the starting X offset as a fraction of the parent's width,
     * truncated to one decimal place. For example, 15000 ms gives 1 - 0.5 = 0.5, and the default
     * 30000 ms gives 0.
     */
    private fun remainingFraction(millis: Long): Float {
        val remainingRatio = millis.toFloat() / durationMillis
        return BigDecimal(1 - remainingRatio.toDouble()).setScale(1, BigDecimal.ROUND_DOWN).toFloat()
    }

    init {
        setupLayout()
    }

    private fun setupLayout() {
        setBackgroundColor(ContextCompat.getColor(context, R.color.colorBorder))
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            context.resources.getDimensionPixelSize(R.dimen.view_progress_bar_view_height)
        )
    }

    @Suppress("DEPRECATION")
    fun animateProgress(remainingMillis: Long = durationMillis) {
        clearAnimation()
        TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, remainingFraction(remainingMillis),
            Animation.RELATIVE_TO_PARENT, 1F,
            Animation.RELATIVE_TO_PARENT, 0F,
            Animation.RELATIVE_TO_PARENT, 0F
        ).apply {
            // Keeps the bar at its end position once the animation finishes.
            fillAfter = true
            duration = remainingMillis
            startAnimation(this)
        }
    }
}
