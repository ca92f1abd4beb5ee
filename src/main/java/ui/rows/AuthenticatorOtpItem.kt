/*
 * Shows an authenticator entry as a suggestion row with its current one-time code. bind caches the
 * three text views and unbind fills them from the TotpEntry, so bind must run first.
 */
package ui.rows

import android.content.Context
import android.view.View
import android.widget.TextView
import app.authenticator.model.Authenticator
import app.ui.event.LayoutBinder
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.utils.AppUtils
import totp.TotpEntry

class AuthenticatorOtpItem(val authenticator: TotpEntry<Authenticator>) : LayoutBinder {
    lateinit var label: TextView
    lateinit var email: TextView
    lateinit var otpCode: TextView

    override fun bind(context: Context, view: View) {
        label = view.findViewById(R.id.label)
        email = view.findViewById(R.id.email_suggestion_item)
        otpCode = view.findViewById(R.id.tvOtpCode)
    }

    override fun unbind(context: Context, view: View) {
        label.text = authenticator.secondaryKey
        val email = authenticator.key
        // A blank key, such as one made only of spaces, hides the email view instead of showing
        // empty text.
        if (email.isBlank()) {
            this.email.visibility = View.GONE
        } else {
            this.email.text = email
        }
        // The code is computed at unbind time and passed to insertSpaceEvery with a group size of
        // 3.
        otpCode.text = AppUtils.insertSpaceEvery(authenticator.currentTotp(), 3)
    }

    override val layoutRes get() = R.layout.authenticator_to_suggestion_list_item
}
