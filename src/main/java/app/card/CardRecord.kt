package app.card

import app.breach.api.AccountBreachInfo
import app.vault2.VaultItem
import app.records.RecordMetadata
import app.sort.SortKeyed
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.DateHelper
import com.brarilia.passwordmanager.wallet.cardValidator.CardValidator
import java.util.Date

/**
 * Field values live in CardData. Each setter passes one modifiedAt to the field and to
 * metadata.modifiedAt, so the two stay equal.
 */
class CardRecord(
    id: String = VaultIds.newGuid(),
    title: String = "",
    bank: String = "",
    cardNumber: String = "",
    cardHolderName: String = "",
    cvc: String = "",
    favorite: Boolean = false,
    cardPin: String = "",
    notes: String = "",
    validFromMonth: String = "",
    validFromYear: String = "",
    validToMonth: String = "",
    validToYear: String = "",
    tags: Collection<String> = mutableListOf(),
    createdAt: String = DateHelper.currentTimestampGmt()
) : GSONModel, AccountBreachInfo, SortKeyed, VaultItem {

    val id: String = id

    /**
     * Arguments are positional: both months come before both years, unlike this constructor's own
     * parameter order.
     */
    var data: CardData = CardData(
        title,
        bank,
        cardNumber,
        cardHolderName,
        cvc,
        favorite,
        cardPin,
        notes,
        validFromMonth,
        validToMonth,
        validFromYear,
        validToYear,
        tags,
        createdAt
    )

    var metadata: RecordMetadata = RecordMetadata(createdAt)

    /**
     * Copied as-is by the copy constructor.
     */
    var version: String = "2"

    val title: String
        get() = data.title.b()

    val validFromMonth: String
        get() = data.validFromMonth.b()

    val validFromYear: String
        get() = data.validFromYear.b()

    val validToMonth: String
        get() = data.validToMonth.b()

    val validToYear: String
        get() = data.validToYear.b()

    val bank: String
        get() = data.bank.b()

    val cardHolderName: String
        get() = data.cardHolderName.b()

    val cardNumber: String
        get() = data.cardNumber.b()

    val createdAt: String
        get() = metadata.createdAt

    val cvc: String
        get() = data.cvc.b()


    /**
     * Used only when the title is empty. E.g. number "4111111111111111" gives "<type> • 1111", or
     * "Card • 1111" when the validator chain yields null. Numbers shorter than 4 characters are
     * shown whole.
     */
    override val key: String
        get() = title.ifEmpty {
            val number = cardNumber
            val createCard = CardValidator(number)
            val last4 = if (number.length >= 4) {
                number.substring(number.length - 4)
            } else {
                number
            }
            "${createCard.d()?.c() ?: "Card"} • $last4"
        }

    val cardPin: String
        get() = data.cardPin.b()

    /**
     * Built as month, hyphen, year from the valid-to fields, e.g. "07" and "2027" give "07-2027".
     */
    val expiryDate: Date
        get() = DateHelper.parseDate("${data.validToMonth.b()}-${data.validToYear.b()}")

    override val recordType: RecordType
        get() = RecordType.CARD

    override val date: String?
        get() = createdAt

    override val secondaryKey: String?
        get() = cardHolderName

    /**
     * ignoredPasswords returns the tags, and isIgnored returns the favorite flag.
     */
    override val ignoredPasswords: Set<String>
        get() = data.tags.b()

    /**
     * modifiedAt reads lastUsedAt, while updatedAt and syncedAt read metadata.modifiedAt, which
     * every setter updates.
     */
    val modifiedAt: String
        get() = metadata.lastUsedAt

    override val updatedAt: String
        get() = syncedAt

    val syncedAt: String
        get() = metadata.modifiedAt

    override val lastModified: String?
        get() = modifiedAt

    override val isIgnored: Boolean
        get() = data.favorite.b()

    override val recordId: String
        get() = id

    val notes: String
        get() = data.notes.b()


    /**
     * Copy constructor. Initializes the new card object with the data from the parameter card
     * (deep copy).
     */
    constructor(other: CardRecord) : this(id = other.id) {
        // Replaces the data and metadata built by this(id) with copies of other's, so the
        // createdAt default from that call is discarded.
        data = CardData(other.data)
        metadata = RecordMetadata(other.metadata)
        version = other.version
    }

    fun setBank(value: String, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.bank.d(value)
        data.bank.c(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun setCardHolderName(value: String, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.cardHolderName.d(value)
        data.cardHolderName.c(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun setCardNumber(value: String, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.cardNumber.d(value)
        data.cardNumber.c(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun setCvc(value: String, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.cvc.d(value)
        data.cvc.c(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }



    fun setFavorite(favorite: Boolean, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.favorite.d(favorite)
        data.favorite.c(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    /**
     * Unlike most setters, this one has no default timestamp, so callers must supply modifiedAt.
     */
    fun setNotes(value: String, modifiedAt: String) {
        data.notes.d(value)
        data.notes.c(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun setCardPin(value: String, modifiedAt: String) {
        data.cardPin.d(value)
        data.cardPin.c(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun setTitle(value: String, modifiedAt: String) {
        data.title.d(value)
        data.title.c(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun setValidFromMonth(value: String, modifiedAt: String) {
        data.validFromMonth.d(value)
        data.validFromMonth.c(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun setValidFromYear(value: String, modifiedAt: String) {
        data.validFromYear.d(value)
        data.validFromYear.c(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun setValidToMonth(value: String, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.validToMonth.d(value)
        data.validToMonth.c(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun setValidToYear(value: String, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.validToYear.d(value)
        data.validToYear.c(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun addTag(tag: String, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.tags.h(tag)
        data.tags.c(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    /**
     * Only the record-level timestamp changes. No field is stamped.
     */
    fun setLastModified(timestamp: String) {
        metadata.modifiedAt = timestamp
    }

    /**
     * The whole replacement gets a single timestamp.
     */
    fun setTags(tags: Collection<String>, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.tags.g()
        data.tags.f(tags)
        data.tags.c(modifiedAt)
        metadata.modifiedAt = modifiedAt

    }

    fun removeTag(tag: String, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.tags.e(tag)
        data.tags.c(modifiedAt)
        metadata.modifiedAt = modifiedAt

    }

    /**
     * Equality uses only id and data, so records differing only in metadata or version are equal.
     * An exact class match excludes subclasses.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (CardRecord::class.java != other?.javaClass) return false

        // compare entity field by field
        other as CardRecord
        if (id != other.id) return false
        if (this.data != other.data) return false

        return true
    }

    /** Hash code consistent with the equals function. */
    override fun hashCode(): Int {
        // E.g. an id hash of 7 and a data hash of 3 give 7*31+3 = 220. Int overflow wraps.
        return id.hashCode() * 31 + data.hashCode()
    }
}
