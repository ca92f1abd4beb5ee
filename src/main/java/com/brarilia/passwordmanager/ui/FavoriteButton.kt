/*
 * Wraps a toggle button from a layout and swaps its background between a filled and an outlined
 * favorite icon whenever its checked state changes. isChecked and setChecked expose that state to
 * callers.
 */
package com.brarilia.passwordmanager.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.brarilia.passwordmanager.R
import kotlinx.android.synthetic.main.layout_favorite_toggle_button.view.*

class FavoriteButton : FrameLayout {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.layout_favorite_toggle_button, this, true)
        // Starts outlined to match the toggle's unchecked state.
        toggle_button.setBackgroundResource(R.drawable.ic_favorite_border)

        toggle_button.setOnCheckedChangeListener { buttonView, checked ->
            if (checked) {
                toggle_button.setBackgroundResource(R.drawable.ic_favorite)
            } else {
                toggle_button.setBackgroundResource(R.drawable.ic_favorite_border)
            }
        }
    }

    val isChecked get() = toggle_button.isChecked

    fun setChecked(isChecked : Boolean) {
        // When the state actually changes, the change listener swaps the icon, so callers never
        // set the drawable themselves.
        toggle_button.isChecked = isChecked
    }
}
