/*
 * A row that only inflates the placeholder suggestion layout. It has no views to look up and
 * nothing to fill, so bind and unbind do nothing.
 */
package ui.rows

import android.content.Context
import android.view.View
import app.ui.event.LayoutBinder
import com.brarilia.passwordmanager.R

class PlaceholderItem(val enabled: Boolean): LayoutBinder {
    override fun bind(context: Context, view: View) {
    }

    override fun unbind(context: Context, view: View) {
    }

    override val layoutRes get() = R.layout.suggestions_fake_list_item
}
