/*
 * Maps a PasswordBreach to and from the vault's PasswordBreaches object. convertTo copies the
 * password, type, domain, breach ID, GUID and timestamps into the builder. It adds the breach date
 * only when the entity has one, then sets the update time on the built object. convertFrom turns
 * the stored breach timestamp back into a date string using DateHelper.datePattern, and treats 0
 * as no date.
 */
package com.brarilia.passwordmanager.data.vault.datasource.conversion

import app.breach.PasswordBreach
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.DateHelper
import com.lanretro.helper.VaultsLoader
import com.lanretro.idsc.data.type.SecureBinary
import com.lanretro.vault.data.PasswordBreaches
import com.lanretro.vault.data.VaultDataObject
import java.util.Date

object PasswordBreachesConversion : AbstractConverter() {

    val dataType = VaultsLoader.VaultDataType.PASSWORD_BREACHES

    fun convertTo(entity: PasswordBreach, key: SecureBinary, obfuscationKey: SecureBinary): PasswordBreaches? {
        return runSafely {
            val passwordBreachesBuilder: PasswordBreaches.PasswordBreachesBuilder =
                PasswordBreaches.PasswordBreachesBuilder(key, obfuscationKey)
                    .setPassword(stringToSecureString(entity.password))
                    .setType(stringToSecureString(entity.data.type.value))
                    .setDomain(stringToSecureString(entity.getDomain()))
                    .setBreachId(stringToSecureString(entity.data.breachId.value))
                    .setCreatedAt(DateHelper.toUnixSeconds(entity.metadata.createdAt))
                    .setLastUsedAt(DateHelper.toUnixSeconds(entity.metadata.lastUsedAt))
                    .setGuid(VaultIds.normalizeGuid(entity.id))
            // The vault keeps the breach date in seconds
            entity.breachDate?.let {
                // Date.time is in milliseconds, and integer division by 1000 drops the sub-second
                // part. For example, 1,700,000,000,500 ms becomes 1,700,000,000 s.
                passwordBreachesBuilder.setDate(it.time / 1000)
            }
            passwordBreachesBuilder.build().apply {
                setLastUpdate(DateHelper.toUnixSeconds(entity.metadata.modifiedAt))
            }
        }
    }

    fun convertFrom(vaultObject: VaultDataObject.PasswordBreach): PasswordBreach {
        // A timestamp of 0 means no breach date and gives an empty string. Any other value is
        // multiplied back to milliseconds, so 1,700,000,000 becomes Date(1,700,000,000,000). If
        // formatDate returns null, the result is also an empty string.
        val date = if (vaultObject.breachTimestamp != 0L) {
            DateHelper.formatDate(
                Date(vaultObject.breachTimestamp * 1000), DateHelper.datePattern
            ) ?: ""
        } else {
            ""
        }
        return PasswordBreach(
            vaultObject.password,
            vaultObject.domain,
            vaultObject.type,
            vaultObject.breachId,
            date,
            DateHelper.formatUnixSeconds(vaultObject.createdAt),
            vaultObject.guid
        ).also {
            it.metadata.modifiedAt = DateHelper.formatUnixSeconds(vaultObject.lastUpdatedAt)
            it.metadata.lastUsedAt = DateHelper.formatUnixSeconds(vaultObject.lastUsedAt)
        }
    }
}
