/*
 * Shows a single hint message in an empty-list row and picks one of four string resources from two
 * flags. isDetailed chooses detailed or brief text, and isPlural chooses plural or singular.
 */
package ui.rows

import android.content.Context
import android.view.View
import android.widget.TextView
import app.ui.event.LayoutBinder
import com.brarilia.passwordmanager.R

class TextItem(val isPlural: Boolean, val isDetailed: Boolean): LayoutBinder {
    lateinit var tvText: TextView

    override fun bind(context: Context, view: View) {
        tvText = view.findViewById(R.id.tv_text)
    }

    override fun unbind(context: Context, view: View) {
        // For example, isDetailed false with isPlural true gives R.string.text_to_show_users.
        // tvText must already have been set by bind.
        val text = if (isDetailed) getDetailedText() else getBriefText()
        tvText.setText(text)
    }

    override val layoutRes get() = R.layout.empty_list_text_view

    fun getBriefText() = if (isPlural) R.string.text_to_show_users else R.string.text_to_show_user

    // String resource ids of the detailed hint, plural and singular
    fun getDetailedText() =
            if (isPlural)
                2131887060
            else
                2131887059
}
