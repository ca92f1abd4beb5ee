/*
 * Holds one payment card record: editable values live in data as per-field entries, while metadata
 * keeps the creation and last-modification timestamps. Read-only properties unwrap those values
 * for the implemented interfaces and for callers. Every setter writes the value, touches that
 * field with a timestamp and copies the same timestamp into metadata. The copy constructor
 * duplicates data and metadata, and equality looks only at id and data.
 */
package app.card

import app.breach.api.AccountBreachInfo
import app.records.RecordMetadata
import app.sort.SortKeyed
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.DateHelper
import com.brarilia.passwordmanager.wallet.cardValidator.CardValidator
import java.util.Date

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
) : GSONModel, AccountBreachInfo, SortKeyed {

    /**
     * Fixed for the life of the record; defaults to a fresh id from VaultIds.
     */
    val id: String = id

    /**
     * Arguments are positional, so their order must match CardData's constructor; here both months
     * come before both years, unlike this class's parameter list.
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

    /**
     * Starts from the same createdAt passed to data, so both agree on creation time.
     */
    var metadata: RecordMetadata = RecordMetadata(createdAt)

    /**
     * Defaults to 2 and is carried over by the copy constructor; equals ignores it.
     */
    var version: String = "2"

    override val title: String
        get() = data.title.value

    // A card has no last-used date.
    override val lastUsedDate: String
        get() = ""

    val validFromMonth: String
        get() = data.validFromMonth.value

    val validFromYear: String
        get() = data.validFromYear.value

    val validToMonth: String
        get() = data.validToMonth.value

    val validToYear: String
        get() = data.validToYear.value

    val bank: String
        get() = data.bank.value

    val cardHolderName: String
        get() = data.cardHolderName.value

    val cardNumber: String
        get() = data.cardNumber.value

    val createdAt: String
        get() = metadata.createdAt

    val cvc: String
        get() = data.cvc.value


    /**
     * Used when title is empty. It is the detected card name, or Card, then a bullet and the last
     * four digits. With an empty title, number 1234567812345678 and no detected brand, the key is
     * Card • 5678; a two-digit number 12 is used whole, giving Card • 12.
     */
    override val key: String
        get() = title.ifEmpty {
            val number = cardNumber
            val cardValidator = CardValidator(number)
            val last4 = if (number.length >= 4) {
                number.substring(number.length - 4)
            } else {
                number
            }
            "${cardValidator.detectCardEnum()?.cardName ?: "Card"} • $last4"
        }

    val cardPin: String
        get() = data.cardPin.value

    /**
     * Built from the valid-to month and year, so month 07 and year 29 are parsed as 07-29 with
     * pattern MM-yy.
     */
    val expiryDate: Date?
        get() = DateHelper.parseDate("${data.validToMonth.value}-${data.validToYear.value}", "MM-yy")

    override val recordType: RecordType
        get() = RecordType.CARD

    override val date: String
        get() = createdAt

    override val secondaryKey: String
        get() = cardHolderName

    /**
     * tagNames returns the tags, and isMarkedFavorite returns the favorite flag.
     */
    override val tagNames: Set<String>
        get() = data.tags.value

    /**
     * modifiedAt, updatedAt and syncedAt all read metadata.modifiedAt, which
     * every setter updates.
     */
    val modifiedAt: String
        get() = metadata.modifiedAt

    val updatedAt: String
        get() = syncedAt

    val syncedAt: String
        get() = metadata.modifiedAt

    val lastModified: String?
        get() = modifiedAt

    override val isMarkedFavorite: Boolean
        get() = data.favorite.value

    override val recordId: String
        get() = id

    val notes: String
        get() = data.notes.value


    /**
     * Copy constructor. Initializes the new card object with the data from the parameter card
     * (deep copy).
     */
    constructor(other: CardRecord) : this(id = other.id) {
        // The delegated primary call builds default data and metadata, including a fresh
        // createdAt, which these assignments then replace with copies of the other record's.
        data = CardData(other.data)
        metadata = RecordMetadata(other.metadata)
        version = other.version
    }

    /**
     * Each setter follows the same three steps: store the value, touch that field with the
     * timestamp, and copy the timestamp into metadata.modifiedAt so the field and record agree.
     */
    fun setBank(value: String, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.bank.value = value
        data.bank.touch(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun setCardHolderName(value: String, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.cardHolderName.value = value
        data.cardHolderName.touch(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun setCardNumber(value: String, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.cardNumber.value = value
        data.cardNumber.touch(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun setCvc(value: String, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.cvc.value = value
        data.cvc.touch(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }



    fun setFavorite(favorite: Boolean, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.favorite.value = favorite
        data.favorite.touch(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    /**
     * No default timestamp here, as with setCardPin and the valid-from setters, so callers must
     * supply one.
     */
    fun setNotes(value: String, modifiedAt: String) {
        data.notes.value = value
        data.notes.touch(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun setCardPin(value: String, modifiedAt: String) {
        data.cardPin.value = value
        data.cardPin.touch(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun setTitle(value: String, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.title.value = value
        data.title.touch(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun setValidFromMonth(value: String, modifiedAt: String) {
        data.validFromMonth.value = value
        data.validFromMonth.touch(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun setValidFromYear(value: String, modifiedAt: String) {
        data.validFromYear.value = value
        data.validFromYear.touch(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun setValidToMonth(value: String, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.validToMonth.value = value
        data.validToMonth.touch(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun setValidToYear(value: String, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.validToYear.value = value
        data.validToYear.touch(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    fun addTag(tag: String, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.tags.add(tag)
        data.tags.touch(modifiedAt)
        metadata.modifiedAt = modifiedAt
    }

    /**
     * Moves only the record-level timestamp; no field is touched.
     */
    fun setLastModified(timestamp: String) {
        metadata.modifiedAt = timestamp
    }

    /**
     * Clears first, so the result holds only the given tags; passing an empty collection removes
     * all of them.
     */
    fun setTags(tags: Collection<String>, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.tags.clear()
        data.tags.addAll(tags)
        data.tags.touch(modifiedAt)
        metadata.modifiedAt = modifiedAt

    }

    /**
     * The field and record are touched even when the tag was not present.
     */
    fun removeTag(tag: String, modifiedAt: String = DateHelper.currentTimestampGmt()) {
        data.tags.remove(tag)
        data.tags.touch(modifiedAt)
        metadata.modifiedAt = modifiedAt

    }

    /**
     * Two records are equal when the class matches exactly and id and data compare equal. Metadata
     * and version are ignored, so records that differ only in metadata timestamps compare equal.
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
        // Combines the same two members as equals, so equal records hash alike as long as
        // CardData's hashCode agrees with its equals.
        return id.hashCode() * 31 + data.hashCode()
    }
}
