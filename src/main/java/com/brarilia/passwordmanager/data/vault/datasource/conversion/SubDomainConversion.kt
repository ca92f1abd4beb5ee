/*
 * Converts an account's subdomain entries to vault AssociatedUrl objects and back. convertTo
 * builds one AssociatedUrl for each entry in the account's subdomain map, links each one to the
 * account by its normalized ID, and returns them as a list. convertFrom builds a single
 * SubdomainEntry from one stored AssociatedUrl, so rebuilding an account's map takes one call per
 * stored URL.
 */
package com.brarilia.passwordmanager.data.vault.datasource.conversion

import app.account.SubdomainEntry
import app.account.SubdomainInfo
import app.account.VaultAccount
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.DateHelper
import com.lanretro.helper.VaultsLoader
import com.lanretro.idsc.data.type.SecureBinary
import com.lanretro.vault.data.AssociatedUrl
import com.lanretro.vault.data.IdscObject
import com.lanretro.vault.data.VaultDataObject

object SubDomainConversion : AbstractConverter() {

    val dataType = VaultsLoader.VaultDataType.ASSOCIATED_URL

    fun convertTo(entity: VaultAccount, key: SecureBinary, obfuscationKey: SecureBinary): List<IdscObject> {
        // The list is filled inside runSafely but returned directly. The result of runSafely is
        // not used, and the caller gets whatever entries were added.
        val associatedUrls = mutableListOf<AssociatedUrl>()
        runSafely {
            // The account ID is normalized once and shared by every URL built for this account.
            val associatedLoginId = VaultIds.normalizeGuid(entity.accountId)
            entity.data.subdomains.values.forEach { subdomainEntry ->
                associatedUrls.add(
                    AssociatedUrl.AssociatedUrlBuilder(key, obfuscationKey)
                        .setAssociatedLoginId(associatedLoginId)
                        .setAssociatedDomain(stringToSecureString(subdomainEntry.value.subdomain))
                        .setLoginUrl(subdomainEntry.value.loginUrl?.let { stringToSecureString(it) })
                        .setVisible(subdomainEntry.value.visible)
                        .setLastUsedAt(DateHelper.toUnixSeconds(subdomainEntry.value.lastUsedAt))
                        .setCreatedAt(DateHelper.toUnixSeconds(subdomainEntry.modifiedAt))
                        .build()
                )
            }
        }
        return associatedUrls
    }

    fun convertFrom(vaultObject: VaultDataObject.AssociatedUrl): SubdomainEntry {
        return SubdomainEntry(
            SubdomainInfo(
                vaultObject.associatedDomain,
                vaultObject.loginUrl,
                vaultObject.visible,
                DateHelper.formatUnixSeconds(vaultObject.lastUsedAt)
            ), DateHelper.formatUnixSeconds(vaultObject.createdAt)
        )
    }
}
