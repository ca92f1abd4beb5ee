/*
 * Colour and drawable helpers for records shown without a downloaded icon. Each name maps to a
 * fixed palette colour, and createIconBitmap uses that colour to fill a square tile and draws the
 * name's first letter centred on it in white. Domain lookups are passed on to AppUtils and
 * DomainMapper.
 */
package com.brarilia.passwordmanager.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import app.net.DomainMapper
import java.util.Locale

/**
 * Colours, drawables and letter icons for records without a downloaded icon.
 */
object IconUtils {

    @JvmStatic
    val instance: IconUtils
        get() = this

    private val letterColors = intArrayOf(
        0xFFE53935.toInt(), 0xFFD81B60.toInt(), 0xFF8E24AA.toInt(), 0xFF5E35B1.toInt(),
        0xFF3949AB.toInt(), 0xFF1E88E5.toInt(), 0xFF00897B.toInt(), 0xFF43A047.toInt(),
        0xFFF4511E.toInt(), 0xFF6D4C41.toInt(), 0xFF546E7A.toInt(), 0xFF00ACC1.toInt()
    )

    @JvmStatic
    fun getColorById(context: Context, id: Int): Int = ContextCompat.getColor(context, id)

    @JvmStatic
    fun getDrawableById(context: Context, id: Int): Drawable? = ContextCompat.getDrawable(context, id)

    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable? = getDrawableById(context, id)

    /**
     * Masks out the night bits of uiMode; only an explicit night setting counts, and an undefined
     * one does not.
     */
    @JvmStatic
    fun isDarkMode(resources: Resources): Boolean =
        resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /** The same name always gets the same colour. */
    @JvmStatic
    fun pickColorForDomain(context: Context, domain: String?): Int {
        // Lower-casing with Locale.ROOT gives "Example.com" and "example.com" the same colour
        // whatever the device language; a null domain hashes as the empty string.
        val key = domain.orEmpty().lowercase(Locale.ROOT)
        // floorMod keeps the index in 0..11 even for a negative hashCode; a hash of -1 picks index
        // 11, where % would give -1.
        return letterColors[Math.floorMod(key.hashCode(), letterColors.size)]
    }

    /** Multiplies the HSV value by factor, e.g. 0.9f gives a 10% darker colour. */
    @JvmStatic
    fun darkenColor(color: Int, factor: Float): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] *= factor
        return Color.HSVToColor(Color.alpha(color), hsv)
    }

    @JvmStatic
    fun adjustColor(color: Int, factor: Float): Int = darkenColor(color, factor)

    @JvmStatic
    fun setDrawableColor(drawable: Drawable?, color: Int) {
        // GradientDrawable is recoloured through setColor. Other drawables are mutated first, so
        // the tint does not spread to other drawables sharing the same constant state.
        when (drawable) {
            null -> Unit
            is GradientDrawable -> drawable.setColor(color)
            else -> drawable.mutate().setTint(color)
        }
    }

    @JvmStatic
    fun getIconUrl(domain: String?): String? = AppUtils.getIconUrl(domain)

    @JvmStatic
    fun normalizeDomain(domain: String?): String? = AppUtils.normalizeDomain(domain)

    /**
     * Luminance under 0.5 counts as dark; pure red, at about 0.21, is dark.
     */
    @JvmStatic
    fun isDarkColor(color: Int): Boolean = ColorUtils.calculateLuminance(color) < 0.5

    @JvmStatic
    fun isColorLight(color: Int): Boolean = !isDarkColor(color)

    /** A saved domain (from the package-to-domain mappings) whose name contains the service. */
    @JvmStatic
    fun matchSavedDomain(context: Context, service: String?): String {
        // Spaces are removed, so a service name like "My Bank" can match a domain written
        // "mybank".
        val name = service.orEmpty().lowercase(Locale.ROOT).replace(" ", "")
        if (name.isEmpty()) return ""
        // Returns the first match in the mapping's iteration order, or "" when no domain contains
        // the name.
        return DomainMapper.mappings.values.firstOrNull { it.lowercase(Locale.ROOT).contains(name) } ?: ""
    }

    /** A square bitmap with the first letter of the name on the name's colour. */
    @JvmStatic
    fun createIconBitmap(context: Context, name: String, size: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(pickColorForDomain(context, name))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = size / 2f
            textAlign = Paint.Align.CENTER
        }
        val letter = name.take(1).uppercase(Locale.getDefault())
        // Centres the text vertically: ascent is negative, so subtracting half of descent plus
        // ascent moves the baseline down until the letter sits at mid-height.
        canvas.drawText(letter, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        return bitmap
    }
}
