/*
 * Turns plain field values into vault Note and CreditCard objects of the vault library. Each call
 * fetches the current key pair from VaultHelper and hands both keys to the library's builder. The
 * builder then receives every field and builds the object.
 */
package app.security

import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.lanretro.idsc.data.type.SecureString
import com.lanretro.vault.data.CreditCard
import com.lanretro.vault.data.Note

/**
 * Builds vault notes and cards with the open vault's keys. Throws IllegalStateException when the
 * vault is closed; the converters' runSafely turns that into null.
 */
object NoteFactory {

    fun create(
        title: SecureString,
        notes: SecureString,
        favorite: Boolean,
        secure: Boolean?,
        color: SecureString,
        createdAt: Long,
        lastUsedAt: Long,
        guid: String
    ): Note {
        // The pair is fetched anew on each call, so every note is built with the keys in force at
        // that moment.
        val (key, obfuscationKey) = VaultHelper.getKeyPair()
        val builder = Note.NoteBuilder(key, obfuscationKey)
            .setTitle(title)
            .setInfo(notes)
            .setFavirote(favorite)
            .setColor(color)
            .setCreatedAt(createdAt)
            .setLastUsedAt(lastUsedAt)
            .setGuid(guid)
        // secure is set only when given; with null, the builder keeps whatever it holds by
        // default.
        secure?.let { builder.setSecure(it) }
        return builder.build()
    }

    /**
     * Parameters follow a fixed order that differs from the card's layout. Most are SecureString,
     * so swapped arguments still compile: callers must keep exactly this order or use named
     * arguments.
     */
    fun create(
        validFromMonth: SecureString,
        cardNumber: SecureString,
        bank: SecureString,
        cardPin: SecureString,
        validToYear: SecureString,
        notes: SecureString,
        cvc: SecureString,
        favorite: Boolean,
        title: SecureString,
        cardHolderName: SecureString,
        createdAt: Long,
        modifiedAt: Long,
        validFromYear: SecureString,
        validToMonth: SecureString,
        guid: String
    ): CreditCard {
        val (key, obfuscationKey) = VaultHelper.getKeyPair()
        // modifiedAt goes to setLastUsedAt, notes to setCardComments, and the holder name to
        // setCreditUserName.
        return CreditCard.CreditCardBuilder(key, obfuscationKey)
            .setStartMonth(validFromMonth)
            .setStartYear(validFromYear)
            .setExpirationMonth(validToMonth)
            .setExpirationYear(validToYear)
            .setCardNumber(cardNumber)
            .setBankName(bank)
            .setCardPin(cardPin)
            .setCardComments(notes)
            .setVerificationCode(cvc)
            .setFavorite(favorite)
            .setCardName(title)
            .setCreditUserName(cardHolderName)
            .setCreatedAt(createdAt)
            .setLastUsedAt(modifiedAt)
            .setGuid(guid)
            .build()
    }
}
