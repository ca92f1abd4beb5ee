/*
 * Maps a numeric score to an ordered level with a fixed ARGB color and a localized label, so
 * levels can be compared, shown and colored.
 */
package com.brarilia.passwordmanager.utils.passwordUtils

import android.content.Context
import com.brarilia.passwordmanager.R

/**
 * Strength levels, one per zxcvbn score (0..4).
 */
enum class PasswordStrength(val level: Int, private val color: Int, private val labelRes: Int) {
    VERY_WEAK(0, 0xFFD32F2F.toInt(), R.string.password_strength_very_weak),
    WEAK(1, 0xFFF57C00.toInt(), R.string.password_strength_weak),
    MEDIUM(2, 0xFFFBC02D.toInt(), R.string.password_strength_medium),
    STRONG(3, 0xFF7CB342.toInt(), R.string.password_strength_strong),
    VERY_STRONG(4, 0xFF388E3C.toInt(), R.string.password_strength_very_strong);

    fun isAtLeast(other: PasswordStrength): Boolean = level >= other.level

    fun matches(other: PasswordStrength?): Boolean = this == other

    /**
     * Returns the stored constant; context is not read.
     */
    fun getColor(context: Context): Int = color

    fun getLabel(context: Context): String = context.getString(labelRes)

    companion object {
        // Scores outside 0..4 are clamped, so -1 gives VERY_WEAK and 7 gives VERY_STRONG. Indexing
        // values() works only while the constants stay declared in level order.
        @JvmStatic
        fun fromScore(score: Int): PasswordStrength = values()[score.coerceIn(0, 4)]
    }
}
