/*
 * Backs the wallet list: cardRecords and vaultItems expose the session's card and file LiveData,
 * and refresh asks VaultHelper to reload card records. Each row action looks the card up by id in
 * walletRepo, then copies one field to the clipboard with a localized message or flips and saves
 * its favorite mark.
 */
package wallet

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.card.CardRecord
import app.di.AppComponentHolder
import app.vault2.VaultItem
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.data.dataRepos.WalletDataRepo
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.utils.ClipboardHelper

/**
 * The wallet list: cards, their attachment items, and the row actions. Unknown ids do nothing.
 */
class WalletViewModel : ViewModel() {
    private val walletRepo: WalletDataRepo = AppComponentHolder.getSessionComponent().walletDataRepo
    @Suppress("UNCHECKED_CAST")
    val cardRecords = walletRepo.getRecords() as MutableLiveData<HashMap<String, CardRecord>?>
    val vaultItems: MutableLiveData<HashMap<String, VaultItem>> = AppComponentHolder.getSessionComponent().filesDataRepo.recordsLiveData

    fun refresh() {
        VaultHelper.updateRepositories(RecordType.CARD)
    }

    private fun copy(text: String?, message: Int) {
        val context = PManagerApplication.instance
        ClipboardHelper.copy(context, text, context.getString(message))
    }

    fun copyCvc(id: String) {
        walletRepo.findRecord(id)?.let { copy(it.cvc, R.string.cvc_copied) }
    }

    fun copyCardNumber(id: String) {
        walletRepo.findRecord(id)?.let { copy(it.cardNumber, R.string.card_number_copied) }
    }

    fun copyCardholderName(id: String) {
        walletRepo.findRecord(id)?.let { copy(it.cardHolderName, R.string.cardholder_name_copied) }
    }

    fun toggleFavorite(id: String) {
        walletRepo.findRecord(id)?.let {
            // The mark is inverted on the found record and that same record is saved, so two
            // toggles restore the original.
            it.setFavorite(!it.isMarkedFavorite)
            walletRepo.saveRecord(it)
        }
    }

    fun deleteCard(id: String) {
        walletRepo.deleteById(id)
    }
}
