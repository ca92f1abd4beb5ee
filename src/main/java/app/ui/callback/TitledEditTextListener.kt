/*
 * Callback that receives a TitledEditText to act on.
 */
package app.ui.callback

import com.brarilia.passwordmanager.ui.textView.TitledEditText

interface TitledEditTextListener {
    fun apply(titledEditText: TitledEditText)
}
