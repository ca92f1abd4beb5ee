package com.brarilia.passwordmanager.securityStatus.util

import android.graphics.Color

import com.brarilia.passwordmanager.R

/**
 * Relevant security score statuses
 * @param gradientColors Possible gradient colors for the backgrounds.
 * @param min Min possible score for this type.
 * @param max Max possible score for this type.
 * @param scoreTypeResId String resource id that represents the score type.
 */
enum class SecurityScoreType(
    private val gradientColors: IntArray,
    private val min: Int,
    private val max: Int,
    private val scoreTypeResId: Int
) {
    /**
     * The three types together cover scores from 0 to 100; each gets a pair of gradient colors.
     */
    CRITICAL(intArrayOf(Color.parseColor("#ee0900"), Color.parseColor("#cac9c9")), 0, 40, R.string.t_security_status_critical),
    AVERAGE(intArrayOf(Color.parseColor("#F68421"), Color.parseColor("#FDA911")), 40, 80, R.string.t_security_status_average),
    SECURE(intArrayOf(Color.parseColor("#31B83C"), Color.parseColor("#8ED694")), 80, 100, R.string.t_security_status_secure);

    /**
     * Both bounds are inclusive and neighbouring types share them, so a score of 40 matches both
     * CRITICAL and AVERAGE, and 80 matches both AVERAGE and SECURE.
     */
    fun contains(score: Int) = score in min..max

    fun getGradientColors() = gradientColors

    fun getScoreTypeResId() = scoreTypeResId
}
