/*
 * Holds a card's editable fields as timestamped items, so each field's last change is tracked on
 * its own. The primary constructor wraps plain values, all stamped with one timestamp. The copy
 * constructor builds fresh items from another card. equals and hashCode both compare the ordered
 * list from fields(), so a new field has to be added to the primary constructor, the copy
 * constructor and fields() together, or equality will ignore it.
 */
package app.card

import app.storage.model.StringItem
import app.storage.model.StringSetItem
import app.storage.model.TimestampedFlag
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.utils.DateHelper

/**
 * A card's fields, each with its own modifiedAt. Every field starts stamped with one timestamp.
 */
class CardData(
    title: String = "",
    bank: String = "",
    cardNumber: String = "",
    cardHolderName: String = "",
    cvc: String = "",
    favorite: Boolean = false,
    cardPin: String = "",
    notes: String = "",
    validFromMonth: String = "",
    validToMonth: String = "",
    validFromYear: String = "",
    validToYear: String = "",
    tags: Collection<String> = emptyList(),
    timestamp: String = DateHelper.currentTimestampGmt()
) : GSONModel {
    var title = StringItem(title, timestamp)
    var bank = StringItem(bank, timestamp)
    var cardNumber = StringItem(cardNumber, timestamp)
    var cardHolderName = StringItem(cardHolderName, timestamp)
    var cvc = StringItem(cvc, timestamp)
    var favorite = TimestampedFlag(favorite, timestamp)
    var cardPin = StringItem(cardPin, timestamp)
    var notes = StringItem(notes, timestamp)
    var validFromMonth = StringItem(validFromMonth, timestamp)
    var validToMonth = StringItem(validToMonth, timestamp)
    var validFromYear = StringItem(validFromYear, timestamp)
    var validToYear = StringItem(validToYear, timestamp)
    var tags = StringSetItem(tags, timestamp)

    /** Deep copy: the copy's fields can change without touching other's. */
    constructor(other: CardData) : this() {
        // this() first stamps every field with the current time; each line below then replaces
        // that item with a new one built from other's.
        title = StringItem(other.title)
        bank = StringItem(other.bank)
        cardNumber = StringItem(other.cardNumber)
        cardHolderName = StringItem(other.cardHolderName)
        cvc = StringItem(other.cvc)
        // favorite is a TimestampedFlag, not a StringItem, so it is rebuilt from other's value and
        // modifiedAt, keeping both.
        favorite = TimestampedFlag(other.favorite.value, other.favorite.modifiedAt)
        cardPin = StringItem(other.cardPin)
        notes = StringItem(other.notes)
        validFromMonth = StringItem(other.validFromMonth)
        validToMonth = StringItem(other.validToMonth)
        validFromYear = StringItem(other.validFromYear)
        validToYear = StringItem(other.validToYear)
        tags = StringSetItem(other.tags)
    }

    /**
     * The order here matters, because two lists compare equal only when their items match position
     * by position.
     */
    private fun fields(): List<Any> = listOf(title, bank, cardNumber, cardHolderName, cvc, favorite, cardPin, notes,
        validFromMonth, validToMonth, validFromYear, validToYear, tags)

    /**
     * Two cards are equal when all 13 items compare equal in the same order. Whether a timestamp
     * counts is decided by each item's own equals.
     */
    override fun equals(other: Any?): Boolean = other is CardData && fields() == other.fields()

    /**
     * Hashing the same list keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int = fields().hashCode()
}
