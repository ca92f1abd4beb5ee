/*
 * Describes a layout resource that is bound to and unbound from views.
 */
package app.ui.event

import android.content.Context
import android.view.View
import androidx.annotation.LayoutRes

interface LayoutBinder {
    @get:LayoutRes
    val layoutRes: Int

    fun bind(context: Context, view: View)
    fun unbind(context: Context, view: View)
}
