/*
 * Inserts a slash after two typed characters unless the second is already a separator, and removes
 * a character when a deletion leaves two.
 */
package card.input

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

internal class ExpiryDateFormatter(val editText: EditText) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Typing "12" appends "/" and moves the cursor to the end; backspacing from "12/" leaves
        // "12", and the else branch then trims it to "1".
        if (before < count) {
            if (s?.length == 2) {
                val last = s[s.length - 1]
                val isSeparator = listOf('/', '.', '-').contains(last)
                if (!isSeparator) {
                    editText.append("/")
                    editText.setSelection(editText.text.length)
                }
            }
        } else if (s?.length == 2) {
            val length = editText.text.length
            editText.text.delete(length - 1, length)
        }
    }

}
