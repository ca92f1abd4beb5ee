/*
 * Compound row that inflates its layout into itself and sets the title from the XML title
 * attribute. It exposes setters for the value number, the warning icon and the enabled look of
 * both texts.
 */
package com.brarilia.passwordmanager.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.brarilia.passwordmanager.R

class SecurityStatusItemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.component_security_status_item, this, true)

        findViewById<TextView>(R.id.title).text = readTitle(attrs)
    }

    private fun readTitle(attrs: AttributeSet?): String {
        var title = ""

        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SecurityStatusItem, 0, 0)
            // When attributes are given, the title attribute must be set, because the !! throws on
            // a missing value; with no attributes the title is empty.
            title = typedArray.getString(R.styleable.SecurityStatusItem_title)!!
            typedArray.recycle()
        }

        return title
    }

    fun setWarningIconVisible(visible: Boolean){
        // GONE rather than INVISIBLE, so the hidden icon takes no space.
        findViewById<ImageView>(R.id.iconInactiveWarning).visibility = if(visible) View.VISIBLE else View.GONE
    }

    override fun setEnabled(enabled: Boolean) {
        findViewById<TextView>(R.id.title).isEnabled = enabled
        findViewById<TextView>(R.id.value).isEnabled = enabled
    }

    fun setValue(value: Int){
        findViewById<TextView>(R.id.value).text = value.toString()
    }
}
