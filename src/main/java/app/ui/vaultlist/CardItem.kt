/*
 * Renders one payment card record as a FastAdapter list row. CardViewHolder shows a brand icon
 * detected from the card number, the title and secondary key, an expired marker computed against
 * the current time, a favorite marker, and an attachment marker looked up in the shared files map.
 * unbindView blanks these fields so recycled holders start clean.
 */
package app.ui.vaultlist

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import app.card.CardRecord
import com.mikepenz.fastadapter.FastAdapter
import app.vault2.VaultItem
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.models.fileModels.VaultFileEntities
import com.brarilia.passwordmanager.wallet.cardValidator.CardValidator
import java.util.Calendar
import com.mikepenz.fastadapter.items.AbstractItem
import ui.option.RecordOptionSetting

class CardItem(
    override val model: CardRecord,
    private val sortingOptions: RecordOptionSetting,
    private val filesLiveData: MutableLiveData<HashMap<String, VaultItem>>
) :
    AbstractItem<CardItem.CardViewHolder>(), ItemModelProvider<CardRecord> {
    /**
     * Derived from the record id, so the same card keeps one identifier across list rebuilds.
     */
    override var identifier: Long = model.id.hashCode().toLong()

    val card: CardRecord
        get() = model

    override val type: Int = R.id.cards_list_item

    override val layoutRes: Int = R.layout.list_item_wallet_passcard

    override fun getViewHolder(view: View) =
        CardViewHolder(view)

    class CardViewHolder(private val view: View) : FastAdapter.ViewHolder<CardItem>(view) {
        private val titleView: TextView = view.findViewById(R.id.tvTitle)
        private val descriptionView: TextView = view.findViewById(R.id.tvDesc)
        private val iconView: ImageView = view.findViewById(R.id.icon)
        private val expiredView: TextView = view.findViewById(R.id.tvExpired)
        private val favoriteFlag: ImageView = view.findViewById(R.id.ivFavoriteFlag)
        private val attachmentIcon: ImageView = view.findViewById(R.id.ivAttachment)

        // CardValidator yields null for numbers it does not recognise, and those cards get the
        // generic card drawable.
        private fun setCardIcon(card: CardRecord) {
            val cardType = CardValidator(card.cardNumber).detectCardEnum()
            if (cardType != null) {
                iconView.setImageResource(cardType.iconRes)
            } else {
                iconView.setImageResource(R.drawable.card_generic)
            }
        }

        @SuppressLint("SetTextI18n", "DefaultLocale")
        override fun bindView(item: CardItem, payloads: List<Any>) {
            val card = item.card
            setCardIcon(card)
            titleView.text = card.title
            descriptionView.text = card.secondaryKey

            // Expiry is checked against the time of binding, so the marker changes only when the
            // row is rebound. A card with a null expiry date is never marked expired.
            val today = Calendar.getInstance().time
            val expiryDate = card.expiryDate
            expiredView.visibility =
                if (expiryDate != null && expiryDate.before(
                        today
                    )
                ) View.VISIBLE else View.INVISIBLE

            val isFavorite = card.isMarkedFavorite
            favoriteFlag.visibility =
                if (isFavorite) View.VISIBLE else View.INVISIBLE

            // Visible only when the files map holds an entity for this card's id and record type.
            attachmentIcon.visibility = if(!VaultFileEntities.containsEntity(item.filesLiveData.value, card.id, card.recordType)) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        // Restores the unbound look. INVISIBLE, unlike GONE, keeps each marker's space in the
        // layout.
        override fun unbindView(item: CardItem) {
            titleView.text = ""
            descriptionView.text = ""
            iconView.setImageDrawable(null)
            expiredView.visibility = View.INVISIBLE
            favoriteFlag.visibility = View.INVISIBLE
            attachmentIcon.visibility = View.INVISIBLE
        }
    }
}
