/*
 * Themes a card screen's collapsing toolbar from the colours of the detected card brand logo.
 * Construction picks the logo from the card number, shows it, renders it to a bitmap and starts an
 * asynchronous Palette build with a lightness filter. The palette callback stores the toolbar
 * colour, title colour and lightness, tells the listener, and applies them only outside dark mode.
 * Until it runs, applyToolbarColors uses the white and primary defaults.
 */
package app.cardtheme

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.palette.graphics.Palette
import app.callbacks2.OnPositionSelectedListener
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.utils.IconUtils
import com.brarilia.passwordmanager.wallet.cardValidator.CardValidator
import com.google.android.material.appbar.CollapsingToolbarLayout

class CardThemeController(
        private val context: Context,
        private val cardNo: String,
        private val toolbarIcon: ImageView,
        private val gradientIcon: ImageView,
        private val collapsingToolbarLayout: CollapsingToolbarLayout,
        private val toolbar: Toolbar,
        private val toolbarBkg: FrameLayout,
        private val toolbarColorListener: OnPositionSelectedListener
) {

    /**
     * Stays null until the palette callback runs, and also when the logo yields no usable swatch.
     */
    private var selectedSwatch: Palette.Swatch? = null
    private var titleColor = IconUtils.getColorById(context, R.color.white)
    private var toolbarColor = IconUtils.getColorById(context, R.color.colorPrimary)
    private var luminance: Float? = null

    private val filter = PaletteFilter()

    init {
        val info = CardValidator(cardNo).detectCardEnum()
        val cardLogo = info?.iconRes ?: R.drawable.ic_card_cardtype

        val cardBitmap = drawableToBitmap(context, cardLogo)
        toolbarIcon.visibility = View.VISIBLE
        toolbarIcon.setImageResource(cardLogo)
        generatePalette(cardBitmap)
    }

    /**
     * Uses the dominant swatch, or else the vibrant one. Lightness below 0.6 picks the header
     * title colour, so 0.3 gives the header colour and 0.7 the secondary one. With no swatch, only
     * the title turns to the hint colour and the listener is not called.
     */
    private fun onPaletteGenerated(palette: Palette?) {
        selectedSwatch = palette?.dominantSwatch

        if (selectedSwatch == null)
            selectedSwatch = palette?.vibrantSwatch

        selectedSwatch?.let { swatch ->
            val hsl = swatch.hsl

            titleColor = if (hsl[2] < 0.6) IconUtils.getColorById(context, R.color.text_header_selector) else {
                IconUtils.getColorById(context, R.color.text_secondary)
                IconUtils.getColorById(context, R.color.text_secondary)
            }
            toolbarColor = swatch.rgb

            luminance = hsl[2]

            toolbarColorListener.onToolbarColorPicked(toolbarColor)
            if (!IconUtils.instance.isDarkMode(context.resources)) {
                applyToolbarColors()
            }
        }

        if (selectedSwatch == null) applyTitleColor(IconUtils.getColorById(context, R.color.text_hint))
    }

    private fun generatePalette(bkg: Bitmap) {
        Palette.Builder(bkg).addFilter(filter).generate { this.onPaletteGenerated(it) }
    }

    /**
     * The drawable must exist and have a positive intrinsic width and height, or this throws.
     */
    private fun drawableToBitmap(context: Context, drawableId: Int): Bitmap {
        val drawable = ContextCompat.getDrawable(context, drawableId)!!
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    private fun applyTitleColor(color: Int) {
        collapsingToolbarLayout.setExpandedTitleColor(color)
        collapsingToolbarLayout.setCollapsedTitleTextColor(color)

        toolbar.navigationIcon?.setTint(color)

        toolbar.menu?.let {
            it.findItem(R.id.menu_more)?.icon?.setTint(color)
        }
    }

    /**
     * Public, so the host can apply the colours itself, as in dark mode where the callback skips
     * this. Gradient alpha is lightness plus 0.1 below 0.5 and plus 0.2 otherwise, so 0.3 gives
     * 0.4.
     */
    fun applyToolbarColors() {
        toolbarBkg.setBackgroundColor(toolbarColor)
        collapsingToolbarLayout.setContentScrimColor(toolbarColor)

        applyTitleColor(titleColor)

        luminance?.let {
            if (it < 0.5) {
                gradientIcon.alpha = it + .1f
            } else {
                gradientIcon.alpha = it + .2f
            }
        }
    }

    /**
     * Admits only colours with lightness from 0.1 to 0.9 inclusive, so near-black and near-white
     * logo pixels cannot decide the swatch.
     */
    class PaletteFilter : Palette.Filter {

        private val minLightness = 0.1f
        private val maxLightness = 0.9f

        override fun isAllowed(rgb: Int, hsl: FloatArray): Boolean {
            return hsl[2] in minLightness..maxLightness
        }
    }
}
