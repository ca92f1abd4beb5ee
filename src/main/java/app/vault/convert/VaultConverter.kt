package app.vault.convert

import app.account.Credential
import app.account.VaultAccount
import app.authenticator.model.AccountLink
import app.authenticator.model.Authenticator2
import app.breach.PasswordBreach
import app.card.CardRecord
import com.brarilia.passwordmanager.amazoncognito.SyncRecordUtils
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.data.vault.datasource.conversion.AccountConversion
import com.brarilia.passwordmanager.data.vault.datasource.conversion.AccountHistoryConversion
import com.brarilia.passwordmanager.data.vault.datasource.conversion.AuthenticatorConversion
import com.brarilia.passwordmanager.data.vault.datasource.conversion.CardConversion
import com.brarilia.passwordmanager.data.vault.datasource.conversion.DeletedUnknownBreachConversion
import com.brarilia.passwordmanager.data.vault.datasource.conversion.FileConversion
import com.brarilia.passwordmanager.data.vault.datasource.conversion.NoteConversion
import com.brarilia.passwordmanager.data.vault.datasource.conversion.PasswordBreachesConversion
import com.brarilia.passwordmanager.data.vault.datasource.conversion.TagConversion
import com.lanretro.vault.data.IdscObject
import app.breach.BreachRecord
import app.breach.api.RecordInfo
import app.vault2.VaultItem
import note.Note2

object VaultConverter {
    fun convert(items: List<RecordInfo>): List<IdscObject> {
        val result = ArrayList<IdscObject>()
        val encryptionKey = VaultHelper.getKey()
        val obfuscationKey = VaultHelper.getObfuscationKey()


        // Returns an empty list rather than a partial one when either key is missing.
        if (encryptionKey == null || obfuscationKey == null) {
            return emptyList()
        }

        val accountLinks = items.filterIsInstance<AccountLink>()
        // If two links share an accountId, the later one wins: links a1→x and then a1→y give a1→y.
        val accountsWithAuthenticators = accountLinks.associate { it.accountId to it.authenticatorId }
        
        // Kotlin's when runs only the first matching branch, so an item of several listed types
        // goes through one conversion, and items matching none add nothing. Conversions that
        // return null are skipped, so the result may be shorter than the input.
        for (item in items) {
            when (item) {
                is VaultAccount -> {
                    // Accounts without a link fall back to an empty authenticator id.
                    val authenticatorId = accountsWithAuthenticators[item.accountId] ?: ""
                    // Account conversion alone returns a list of entities, and all of them are
                    // added.
                    AccountConversion.convertTo(item, authenticatorId, encryptionKey, obfuscationKey, true)?.let {
                        result.addAll(it)
                    }
                }

                is Note2 -> {
                    NoteConversion.convertTo(item)?.let {
                        result.add(it)
                    }
                }

                is CardRecord -> {
                    CardConversion.convertTo(item)?.let {
                        result.add(it)
                    }
                }

                is VaultItem -> {
                    FileConversion.convertTo(item, encryptionKey, obfuscationKey)?.let {
                        result.add(it)
                    }
                }

                is Credential -> {
                    AccountHistoryConversion.convertTo(item, encryptionKey, obfuscationKey)?.let {
                        result.add(it)
                    }
                }

                is Authenticator2 -> {
                    AuthenticatorConversion.convertTo(item, encryptionKey, obfuscationKey)?.let {
                        result.add(it)
                    }
                }

                is BreachRecord -> {
                    DeletedUnknownBreachConversion.convertTo(item, encryptionKey, obfuscationKey)?.let {
                        result.add(it)
                    }
                }

                is PasswordBreach -> {
                    PasswordBreachesConversion.convertTo(item, encryptionKey, obfuscationKey)?.let {
                        result.add(it)
                    }
                }
            }
        }

        // Tags are derived from the whole input, not from the converted results, and come after
        // all records; a null grouping or tag list adds nothing. Tags are built with the
        // encryption key only.
        SyncRecordUtils.groupEntitiesByKey(items)?.let { tags ->
            TagConversion.createTags(tags, encryptionKey)?.let { result.addAll(it) }
        }
        return result
    }
}
