/*
 * Binds one card record to a list row and sends the row's taps to a CardActionListener. bindRecord
 * is the entry point: it fills the title, secondary key, brand icon, expiry badge and favourite
 * state. It also ties the swipe handler to the front layout and the two button groups, and
 * installs click listeners that pass only the card id outward. Deletion goes through a
 * confirmation dialog first, so the listener's delete callback fires only from the dialog's
 * positive button.
 */
package app.cards

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.breach.api.AccountBreachInfo
import app.card.CardRecord
import app.ui.sorting.OptionChangeListener
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.utils.SwipeRevealTouchListener
import com.brarilia.passwordmanager.wallet.cardValidator.CardEnum
import com.brarilia.passwordmanager.wallet.cardValidator.CardValidator
import java.util.Calendar

class CardViewHolder(
    private val context: Context,
    private val view: View,
    private val itemSwipeHandler: SwipeRevealTouchListener,
    private val listener: CardActionListener?
) : RecyclerView.ViewHolder(view), OptionChangeListener {
    private val titleText: TextView = view.findViewById(R.id.tvTitle)
    private val descText: TextView = view.findViewById(R.id.tvDesc)
    private val iconImage = view.findViewById<ImageView>(R.id.icon)
    private val expiredText: TextView = view.findViewById(R.id.tvExpired)
    private val attachmentIcon: ImageView = view.findViewById<ImageView>(R.id.ivAttachment)

    /**
     * Items that are not CardRecord return early, so this recycled row keeps whatever content it
     * showed before.
     */
    override fun bindRecord(item: AccountBreachInfo, hasAttachment: Boolean) {
        val card: CardRecord = item as? CardRecord ?: return
        updateCardIcon(card)
        titleText.text = item.title
        descText.text = item.secondaryKey
        val currentDate = Calendar.getInstance().time
        // A null expiry date counts as not expired, and INVISIBLE keeps the badge's space in the
        // layout.
        expiredText.visibility = if (card.expiryDate?.before(currentDate) == true) View.VISIBLE else View.INVISIBLE
        // isMarkedFavorite drives both the favourite background colour and the flag below.
        view.findViewById<ImageView>(R.id.ivFavorite).setBackgroundColor(if (item.isMarkedFavorite) {
            ContextCompat.getColor(context, R.color.dashboardFavColorSelected)
        } else {
            ContextCompat.getColor(context, R.color.dashboardFavColorDeselected)
        })
        // Swipe handling is reattached on each bind, linking the front card layout with the right
        // and left button groups.
        itemSwipeHandler.attachListenersWithCallback(
            view.findViewById<CardView>(R.id.frontLayout),
            view.findViewById<LinearLayout>(R.id.buttonGroupRight),
            view.findViewById<LinearLayout>(R.id.buttonGroupLeft)
        )
        view.findViewById<ImageView>(R.id.ivFavoriteFlag).visibility = if (item.isMarkedFavorite) View.VISIBLE else View.INVISIBLE

        // Listeners are set again on every bind, so each lambda captures the card shown now and
        // not one from an earlier bind of this recycled row.
        bindClickListeners(card)
        // The attachment icon is shown only when the card has files attached.
        attachmentIcon.visibility = if(!hasAttachment) View.GONE else View.VISIBLE
    }

    /**
     * Uses the brand icon detected from the card number, or falls back to a generic card outline
     * when no brand is detected.
     */
    private fun updateCardIcon(card: CardRecord) {
        val cenum: CardEnum? = (CardValidator(card.cardNumber)).detectCardEnum()
        cenum?.also {
            iconImage.setImageResource(it.iconRes)
        } ?: iconImage.setImageResource(R.drawable.credit_card_outline)
    }

    /**
     * Each action passes only the card id; when listener is null, taps do nothing.
     */
    private fun bindClickListeners(card: CardRecord) {
        view.findViewById<CardView>(R.id.frontLayout).setOnClickListener { listener?.onCardSelected(card.id) }
        view.findViewById<ImageView>(R.id.ivCopyCardNo).setOnClickListener { listener?.onCopyCardNumber(card.id) }
        view.findViewById<ImageView>(R.id.ivCopyCvc).setOnClickListener { listener?.onCopyCvc(card.id) }
        view.findViewById<ImageView>(R.id.ivCopyUsername).setOnClickListener { listener?.onCopyUsername(card.id) }
        view.findViewById<ImageView>(R.id.ivFavorite).setOnClickListener { listener?.onToggleFavorite(card.id) }
        view.findViewById<ImageView>(R.id.ivDelete).setOnClickListener { showDeleteConfirmation(card) }
    }

    /**
     * Cancelling or dismissing the dialog does nothing; only the positive button forwards the id.
     */
    private fun showDeleteConfirmation(card: CardRecord) {
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle(R.string.delete)
        alertDialog.setCancelable(true)
        alertDialog.setMessage(R.string.wallet_delete_msg)
        alertDialog.setPositiveButton(context.getString(R.string.delete_confirm)) { _, _ ->
            listener?.onDeleteConfirmed(card.id)
        }
        alertDialog.setNegativeButton(com.lanretro.idsc.api.R.string.cancel, null)
        alertDialog.show()
    }

    /**
     * Callbacks the host implements to act on a card, identified by its id.
     */
    interface CardActionListener {
        fun onCardSelected(cardId: String)
        fun onCopyUsername(cardId: String)
        fun onToggleFavorite(cardId: String)
        fun onDeleteConfirmed(cardId: String)
        fun onCopyCvc(cardId: String)
        fun onCopyCardNumber(cardId: String)
    }
}
