/*
 * Draws a circular track with an arc over it, used either as an indeterminate spinner or as a
 * score gauge. startSpinner sets a fixed 60-degree arc and rotates the whole view with an endless
 * animator. setProgress and reset stop that animator and set the arc from a score or to zero.
 * onMeasure forces a square and computes the oval bounds that onDraw paints into.
 */
package com.brarilia.passwordmanager.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.animation.ObjectAnimator
import androidx.core.content.ContextCompat
import com.brarilia.passwordmanager.R

/**
 * Custom spinner and progress bar is showing ongoing progress
 */
class SecurityScoreProgressBar(context: Context, attrs: AttributeSet?) : View(context, attrs, 0) {

    private lateinit var infiniteAnimator: ObjectAnimator
    private var sweepAngle = 0f

    private val foregroundStrokeWidth = resources.getDimension(R.dimen.SecurityScoreProgressBar_foregroundStrokeSize)
    private val backgroundStrokeWidth = resources.getDimension(R.dimen.SecurityScoreProgressBar_foregroundStrokeSize)

    private var bounds = RectF()

    private var leftEdge = 0f
    private var topEdge = 0f
    private var rightEdge = 0f
    private var bottomEdge = 0f

    /**
     * In canvas angles 0 points right and angles grow clockwise, so 270 starts the arc at the top
     * of the circle.
     */
    private val startAngle: Float = 270.0f
    private var maxValue: Float = 100.0f
    private lateinit var foregroundPaint: Paint
    private lateinit var backgroundPaint: Paint
    private var inset: Int = 3
    private var gradientColors = intArrayOf()

    init {
        initForegroundPaint()
        initBackgroundPaint()
        initAnimator()
    }

    /**
     * Reset circular progress bar
     */
    fun reset() {
        stopAnimation()
        sweepAngle = 0f
        foregroundPaint.color = ContextCompat.getColor(context, R.color.secondary_50)
        invalidate()
    }

    fun initBackgroundPaint() {
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint!!.color = ContextCompat.getColor(context, R.color.secondary_50)
        backgroundPaint.style = Paint.Style.STROKE
        backgroundPaint.strokeWidth = backgroundStrokeWidth
    }

    fun initForegroundPaint() {
        foregroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        foregroundPaint.color = ContextCompat.getColor(context, R.color.secondary_50)
        foregroundPaint.style = Paint.Style.STROKE
        foregroundPaint.strokeWidth = foregroundStrokeWidth
    }

    fun initAnimator() {
        // Rotates the view itself, not the arc, one full turn every 500 ms at constant speed,
        // repeating until stopped.
        infiniteAnimator = ObjectAnimator.ofFloat(this, ROTATION, 0.0F, 360.0F)
        infiniteAnimator.duration = 500
        infiniteAnimator.repeatCount = ObjectAnimator.INFINITE
        infiniteAnimator.interpolator = LinearInterpolator()
    }

    fun measureSquare(widthMeasureSpec: Int, heightMeasureSpec: Int): Int {
        val h = View.getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        val w = View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        // The smaller of the two default sizes becomes both sides, e.g. 300 wide by 200 high
        // measures as 200 by 200.
        val d = Math.min(w, h)
        setMeasuredDimension(d, d)
        return d
    }

    fun applySweepGradient(paint: Paint, colors: IntArray) {
        // A sweep gradient starts at 0 degrees, pointing right; the matrix below rotates it by
        // startAngle about the centre so the colour run begins at the top, where the arc starts.
        paint.shader = SweepGradient(bounds.centerX(), bounds.centerY(), colors, null)
        var localMatrix = Matrix()
        paint.shader.getLocalMatrix(localMatrix)
        localMatrix.postTranslate(-bounds.centerX(), -bounds.centerY())
        localMatrix.postRotate(startAngle)
        localMatrix.postTranslate(bounds.centerX(), bounds.centerY())
        paint.shader.setLocalMatrix(localMatrix)
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
    }

    private fun setGradientColor(colors: IntArray) {
        applySweepGradient(foregroundPaint, colors)
    }

    /**
     * Make spinner visible in UI
     */
    fun startSpinner() {
        // The guard keeps repeated calls from restarting the rotation; recreating the paint drops
        // any gradient shader, and clearing gradientColors keeps onDraw from putting it back.
        if (!this.infiniteAnimator.isRunning) {
            initForegroundPaint()
            gradientColors = intArrayOf()
            foregroundPaint.color = ContextCompat.getColor(context, R.color.secondary_400)
            sweepAngle = 60.0f
            //start animation
            infiniteAnimator.start()
            invalidate()
        }
    }

    /**
     * Update defined progress value
     * @param score value in percentage
     */
    fun setProgress(score: Int) {
        stopAnimation()
        // The score is read against maxValue, e.g. 25 gives 360 * 25 / 100 = 90 degrees, a quarter
        // ring from the top.
        sweepAngle = 360 * score / maxValue
        foregroundPaint.color = ContextCompat.getColor(context, R.color.secondary_50)
        invalidate()
    }

    fun stopAnimation() {
        //stop animation
        infiniteAnimator.end()
        infiniteAnimator.cancel()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A sweep gradient needs at least two colours, so with fewer the paint's plain colour is
        // used.
        if (gradientColors.size > 1) {
            setGradientColor(gradientColors)
        }
        //draw circle/oval path
        canvas.drawOval(bounds, backgroundPaint)
        //draw spinner/arc
        canvas.drawArc(bounds, startAngle, sweepAngle, false, foregroundPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val dimension = measureSquare(widthMeasureSpec, heightMeasureSpec)
        // Bounds are pulled in by half the stroke width plus inset so the stroke is not clipped at
        // the edges; for a 200 px square, a 10 px stroke and inset 3, they run from 8 to 192 on
        // each axis.
        leftEdge = 0f + (foregroundStrokeWidth / 2)
        topEdge = 0f + (foregroundStrokeWidth / 2)
        rightEdge = dimension - (foregroundStrokeWidth / 2)
        bottomEdge = dimension - (foregroundStrokeWidth / 2)
        bounds.set(leftEdge + inset, topEdge + inset, rightEdge - inset, bottomEdge - inset)
    }

    fun setGradientColors(colors: IntArray) {
        gradientColors = colors
    }
}
