package cards

import androidx.lifecycle.MutableLiveData
import app.breach.api.AccountBreachInfo
import app.breach.api.RecordInfo
import app.card.CardRecord
import app.tags.Tag
import com.brarilia.passwordmanager.data.dataRepos.WalletDataRepo
import com.brarilia.passwordmanager.notes.files.UploadFilesViewModel

/**
 * The card being shown or edited (a new one when the id is null or unknown). The colour is only
 * held here for the screen, never stored with the card.
 */
class CardViewModel(cardId: String?) : UploadFilesViewModel() {
    private val walletRepo: WalletDataRepo = appDataSource.walletDataRepo
    private var card: CardRecord = cardId?.let { walletRepo.findRecord(it) } ?: CardRecord()
    private var cardColor: Int = 0
    private var edited = false

    override val trackingSource: AccountBreachInfo get() = card
    override val screenName: String get() = card.key

    override fun onUploadFinished(parentEntity: RecordInfo) {
        walletRepo.saveRecord(card)
    }

    fun getCard(): CardRecord = card

    fun getCardsLiveData(): MutableLiveData<HashMap<String?, CardRecord?>?> = walletRepo.getRecords()

    fun getCardColor(): Int = cardColor

    fun setCardColor(color: Int) {
        cardColor = color
    }

    fun markAsEdited() {
        edited = true
    }

    fun updateTagSelection(tag: Tag, isChecked: Boolean) {
        if (isChecked) card.addTag(tag.name) else card.removeTag(tag.name)
    }

    /** Saves only when the flag really changed. */
    fun setFavorite(favorite: Boolean) {
        if (card.isMarkedFavorite != favorite) {
            card.setFavorite(favorite)
            walletRepo.saveRecord(card)
        }
    }

    fun saveCard(editedCard: CardRecord) {
        card = editedCard
        walletRepo.saveRecord(card)
        edited = false
    }

    /** Drops unsaved edits: the card goes back to its stored state, or a blank one if never saved. */
    fun discardChanges() {
        card = walletRepo.findRecord(card.id) ?: CardRecord(id = card.id)
        edited = false
    }

    fun deleteCard() {
        walletRepo.deleteById(card.id)
    }
}
