/*
 * Converts ignored-breach data between two forms: four id lists on an account and one
 * LoginIgnoredBreaches vault object per id. createIgnoredBreachObjects walks the four groups on
 * the account and builds each object through createLoginIgnoredBreach. toIgnoreBreaches goes the
 * other way. It keeps the objects for one login and sorts their ids back into four lists by type
 * tag. Both directions use the BreachSource source strings as that tag, and the reading side
 * compares them in lowercase.
 */
package com.brarilia.passwordmanager.data.vault.datasource.conversion

import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.database.room.entities.BreachSource
import com.brarilia.passwordmanager.utils.DateHelper
import com.lanretro.helper.VaultsLoader
import com.lanretro.idsc.data.type.SecureBinary
import com.lanretro.vault.data.IdscObject
import com.lanretro.vault.data.LoginIgnoredBreaches
import com.lanretro.vault.data.VaultDataObject
import app.account.VaultAccount
import java.util.Locale

object BreachIgnoreConverter : AbstractConverter() {

    val vaultDataType = VaultsLoader.VaultDataType.LOGIN_IGNORED_BREACHES


    /**
     * Lowercased once with Locale.ROOT, so that toIgnoreBreaches can match type tags whatever
     * their case, with no locale-specific case rules.
     */
    val brariliaBreachedWebsiteType = BreachSource.BRARILIA_BREACHED_WEBSITE.source.toLowerCase(Locale.ROOT)
    val hibpBreachedWebsiteType = BreachSource.HIBP_BREACHED_WEBSITE.source.toLowerCase(Locale.ROOT)
    val hibpBreachedUsernameType = BreachSource.HIBP_BREACHED_USERNAME.source.toLowerCase(Locale.ROOT)
    val dependentWarningsType = BreachSource.DEPENDENT_WARNINGS.source.toLowerCase(Locale.ROOT)


    fun createLoginIgnoredBreach(
        key: SecureBinary,
        obfuscationKey: SecureBinary,
        parentId: String,
        breachId: Any,
        type: BreachSource,
        modifiedAt: String
    ): LoginIgnoredBreaches {
        // The group's modifiedAt string is turned into Unix seconds. The same value becomes
        // createdAt, lastUsedAt and lastUpdate, so the three timestamps on a new object are always
        // equal.
        val ts = DateHelper.toUnixSeconds(modifiedAt)

        // The type tag is stored in the source string's own case, and the id goes through
        // toSecureString, so an id that is neither String nor Int throws here.
        val breachIgnoredDT =
            LoginIgnoredBreaches.LoginIgnoredBreachesBuilder(key, obfuscationKey)
                .setAssociatedLoginId(VaultIds.normalizeGuid(parentId))
                .setBreachId(toSecureString(breachId))
                .setBreachIgnoreType(stringToSecureString(type.source))
                .setCreatedAt(ts)
                .setLastUsedAt(ts)
                .build()
        // lastUpdate is set on the built object so that it matches the builder's createdAt and
        // lastUsedAt.
        breachIgnoredDT.lastUpdate = ts
        return breachIgnoredDT
    }

    /**
     * Builds one LoginIgnoredBreaches object for every ignored breach id of the account,
     * covering Brarilia and HIBP website breaches, HIBP username breaches and dependent warnings.
     * */
    fun createIgnoredBreachObjects(
        entity: VaultAccount,
        key: SecureBinary,
        obfuscationKey: SecureBinary
    ): List<IdscObject> {
        // Objects are added in group order: Brarilia websites, HIBP websites, HIBP usernames, then
        // dependent warnings. An empty group adds nothing.
        val ignoredBreachList: MutableList<IdscObject> = mutableListOf()

        val brariliaWebsites = entity.data.ignoreBrariliaBreachedWebsite
        for (breachId in brariliaWebsites.value) {
            // Brarilia ids are cast to Number and truncated to Int, so 12.0 and 12.9 both become
            // 12. A value that is not a Number throws ClassCastException.
            val ignoredBreach = createLoginIgnoredBreach(
                key,
                obfuscationKey,
                entity.accountId,
                (breachId as Number).toInt(),
                BreachSource.BRARILIA_BREACHED_WEBSITE,
                brariliaWebsites.modifiedAt
            )
            ignoredBreachList.add(ignoredBreach)
        }

        val hibpWebsites = entity.data.ignoreHibpBreachedWebsite
        for (breachId in hibpWebsites.value) {
            // HIBP website ids are passed unchanged, so only String or Int values convert.
            val ignoredBreach = createLoginIgnoredBreach(
                key,
                obfuscationKey,
                entity.accountId,
                breachId,
                BreachSource.HIBP_BREACHED_WEBSITE,
                hibpWebsites.modifiedAt
            )
            ignoredBreachList.add(ignoredBreach)
        }

        // Username breaches are read from ignoreHibpBreachedAccount and tagged as
        // HIBP_BREACHED_USERNAME.
        val hibbUsernames = entity.data.ignoreHibpBreachedAccount
        for (breachId in hibbUsernames.value) {
            val ignoredBreach = createLoginIgnoredBreach(
                key,
                obfuscationKey,
                entity.accountId,
                breachId,
                BreachSource.HIBP_BREACHED_USERNAME,
                hibbUsernames.modifiedAt
            )
            ignoredBreachList.add(ignoredBreach)
        }

        val dependentWarnings = entity.data.ignoreDependentWarnings
        for (breachId in dependentWarnings.value) {
            val ignoredBreach = createLoginIgnoredBreach(
                key,
                obfuscationKey,
                entity.accountId,
                breachId,
                BreachSource.DEPENDENT_WARNINGS,
                dependentWarnings.modifiedAt
            )
            ignoredBreachList.add(ignoredBreach)
        }


        return ignoredBreachList
    }

    fun toIgnoreBreaches(
        list: List<VaultDataObject.LoginIgnoredBreach>,
        accountGuid: String
    ): IgnoreBreaches {
        // The comparison is an exact string match with no normalizing, so accountGuid must be in
        // the same form as the stored associatedLoginId.
        val filteredListByAccountId = list.filter { it.associatedLoginId == accountGuid }

        val ignoreBrariliaBreachedWebsite: MutableList<Int> = mutableListOf()
        val ignoreHibpBreachedWebsite: MutableList<String> = mutableListOf()
        val ignoreHibpBreachedAccount: MutableList<String> = mutableListOf()
        val ignoreDependentWarnings: MutableList<String> = mutableListOf()

        filteredListByAccountId.forEach {


            // Entries with an empty id are dropped before the type is looked at.
            if (it.breachId.isEmpty()) return@forEach

            // String.lowercase() uses Locale.ROOT, which matches the constants. A tag matching
            // none of the four branches is dropped silently.
            when (it.breachIgnoreType.lowercase()) {
                brariliaBreachedWebsiteType -> {
                    try {
                        // For example "42" adds 42, while "abc" or "4.2" throws
                        // NumberFormatException and is skipped. Duplicate ids are kept.
                        ignoreBrariliaBreachedWebsite.add(it.breachId.toInt())
                    } catch (e: Exception) {
                        // ids that are not numbers are skipped
                    }
                }
                hibpBreachedWebsiteType -> {
                    ignoreHibpBreachedWebsite.add(it.breachId)
                }
                hibpBreachedUsernameType -> {
                    ignoreHibpBreachedAccount.add(it.breachId)
                }
                dependentWarningsType -> {
                    ignoreDependentWarnings.add(it.breachId)
                }
            }
        }


        // Each list keeps the order of the input objects.
        return IgnoreBreaches(
            ignoreBrariliaBreachedWebsite = ignoreBrariliaBreachedWebsite,
            ignoreHibpBreachedWebsite = ignoreHibpBreachedWebsite,
            ignoreHibpBreachedAccount = ignoreHibpBreachedAccount,
            ignoreDependentWarnings = ignoreDependentWarnings
        )
    }

}
