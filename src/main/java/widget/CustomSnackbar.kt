/*
 * Wraps a Material Snackbar. make sets the main action and, when a second label is given, adds a
 * plain Button that copies the main action view's layout and text color. show and dismiss forward
 * to the wrapped snackbar.
 */
package widget

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout

/**
 * Snackbar with a main action and an optional second action button beside it.
 */
class CustomSnackbar private constructor(private val snackbar: Snackbar) {

    fun show() = snackbar.show()

    fun dismiss() = snackbar.dismiss()

    companion object {
        fun make(
            view: View,
            description: String,
            duration: Int,
            action: (() -> Unit)?,
            actionRes: String,
            secondaryAction: (() -> Unit)? = null,
            secondaryActionRes: String? = null
        ): CustomSnackbar? {
            val snackbar = Snackbar.make(view, description, duration)
            snackbar.setAction(actionRes) { action?.invoke() }
            if (secondaryActionRes != null) {
                // If the first child is not a SnackbarContentLayout or has no action view, the
                // second button is skipped and only the main action shows.
                val content = (snackbar.view as ViewGroup).getChildAt(0) as? SnackbarContentLayout
                val primary = content?.actionView
                if (content != null && primary != null) {
                    val secondary = Button(view.context, null, 0, 0).apply {
                        layoutParams = primary.layoutParams
                        background = null
                        setTextColor(primary.currentTextColor)
                        text = secondaryActionRes
                        setOnClickListener {
                            secondaryAction?.invoke()
                            snackbar.dismiss()
                        }
                    }
                    // Inserting at the main action's index pushes it one place on, so the second
                    // button sits before it.
                    content.addView(secondary, content.indexOfChild(primary))
                }
            }
            return CustomSnackbar(snackbar)
        }
    }
}
