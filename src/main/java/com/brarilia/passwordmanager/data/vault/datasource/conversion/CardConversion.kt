/*
 * Maps wallet credit cards between the app's CardRecord and the vault's CreditCard. Unlike the
 * other converters, convertTo takes no keys and builds the item through NoteFactory.create inside
 * runSafely, so it may return null. convertFrom also needs the VaultManager, because it looks up
 * the card's tag names by guid through TagConversion and replaces the record's tags with them.
 */
package com.brarilia.passwordmanager.data.vault.datasource.conversion

import app.card.CardRecord
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.DateHelper
import com.brarilia.passwordmanager.utils.migration.replaceCardTags
import com.lanretro.helper.VaultsLoader
import com.lanretro.vault.VaultManager
import com.lanretro.vault.data.CreditCard
import com.lanretro.vault.data.VaultDataObject
import app.security.NoteFactory

object CardConversion : AbstractConverter() {

    val dataType = VaultsLoader.VaultDataType.WALLET_CREDIT_CARD

    fun convertTo(
        entity: CardRecord
    ): CreditCard? {
        return runSafely {
            // Only the first argument, validFromMonth, is positional; the rest are named.
            NoteFactory.create(
                stringToSecureString(entity.validFromMonth),
                cardNumber = stringToSecureString(entity.cardNumber),
                bank = stringToSecureString(entity.bank),
                cardPin = stringToSecureString(entity.cardPin),
                validToYear = stringToSecureString(entity.validToYear),
                notes = stringToSecureString(entity.notes),
                cvc = stringToSecureString(entity.cvc),
                favorite = entity.isMarkedFavorite,
                title = stringToSecureString(entity.title),
                cardHolderName = stringToSecureString(entity.cardHolderName),
                createdAt = DateHelper.parseIsoDate(entity.createdAt),
                modifiedAt = DateHelper.parseIsoDate(entity.modifiedAt),
                validFromYear = stringToSecureString(entity.validFromYear),
                validToMonth = stringToSecureString(entity.validToMonth),
                guid = VaultIds.normalizeGuid(entity.id)
            ).also {
                // The item's last update comes from syncedAt, not modifiedAt, which is passed
                // separately above. convertFrom, in turn, reads lastUpdatedAt into the record's
                // modifiedAt rather than syncedAt.
                it.setLastUpdate(DateHelper.parseIsoDate(entity.syncedAt))
            }
        }
    }

    fun convertFrom(vault: VaultManager, vaultObject: VaultDataObject.Card): CardRecord {
        // Positional order matters here: guid, cardName, bankName, cardNumber, userName,
        // verificationCode, isFavorite, cardPin, comments, then the start and expiration months
        // and years. Only createdAt is passed by name.
        return CardRecord(
            vaultObject.guid,
            vaultObject.cardName,
            vaultObject.bankName,
            vaultObject.cardNumber,
            vaultObject.userName,
            vaultObject.verificationCode,
            vaultObject.isFavorite,
            vaultObject.cardPin,
            vaultObject.comments,
            vaultObject.startMonth,
            vaultObject.startYear,
            vaultObject.expirationMonth,
            vaultObject.expirationYear,
            createdAt = DateHelper.formatUnixSeconds(vaultObject.createdAt)
        ).also { card ->
            // Last-used and last-updated dates are stored on the metadata, not on the record
            // itself. Setting modifiedAt also moves lastUsedAt, so lastUsedAt is set after it.
            card.metadata.modifiedAt = DateHelper.formatUnixSeconds(vaultObject.lastUpdatedAt)
            card.metadata.lastUsedAt = DateHelper.formatUnixSeconds(vaultObject.lastUsedAt, false)
            // Tags are set last, after the dates. They come from a lookup by guid in the passed
            // vault, not from vaultObject itself.
            card.replaceCardTags(TagConversion.getTagNames(vault, vaultObject.guid))
        }
    }
}
