/*
 * Caches deleted unknown breach records in memory, keyed by breach key. updateFromVault replaces
 * the whole cache from the decrypted vault data. getBreaches fills an empty cache on demand by
 * decrypting the vault. saveRecord converts a record and saves it in the background, reloading
 * this data type afterwards when asked to sync. removeById does nothing.
 */
package com.brarilia.passwordmanager.data.dataRepos

import app.breach.BreachRecord
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.data.vault.datasource.conversion.DeletedUnknownBreachConversion
import com.lanretro.helper.VaultsLoader
import com.lanretro.vault.VaultManager
import com.lanretro.vault.data.VaultDataObject
import vault.cache.DecryptedObjects

class UnknownBreachDataRepo(bdCoroutineScope: BdCoroutineScope) :
    DataRepository<BreachRecord, VaultDataObject.DeletedUnknownBreach>(bdCoroutineScope) {
    override val dataType = VaultsLoader.VaultDataType.DELETED_UNKNOWN_BREACH
    /**
     * This is a plain HashMap, and getBreaches hands out this same instance.
     */
    private var breaches = HashMap<String, BreachRecord>()

    override fun clearData() {
        breaches.clear()
    }

    override fun removeById(id: String, syncVault: Boolean) {
    }

    fun getBreaches(): HashMap<String, BreachRecord> {
        // An empty cache triggers a full decrypt on every call, including when the vault really
        // holds none.
        if (breaches.isEmpty())
            // If there is no manager or decryption returns null, the empty map is returned.
            VaultManager.getInstance()?.decryptVaultData()?.also {
                updateFromVault(it)
            }
        return breaches
    }

    override fun updateFromVault(decryptedObjects: DecryptedObjects) {
        breaches.clear()
        // Keyed by the breach key; for duplicate keys the last record wins.
        breaches.putAll(decryptedObjects.deletedUnknownBreaches.map {
            DeletedUnknownBreachConversion.convertFrom(it)
        }.associateBy { it.data.breachKey.value })
    }

    override fun saveRecord(
        record: BreachRecord,
        shouldSync: Boolean
    ) {
        launchWithVault { vault ->
            val binarySecureKey = VaultHelper.getKey()
            val obfuscationKey = VaultHelper.getObfuscationKey()
            // If either key is missing, the record is dropped without notice.
            if (binarySecureKey != null && obfuscationKey != null) {
                val entity = DeletedUnknownBreachConversion.convertTo(record, binarySecureKey, obfuscationKey)
                // A reload happens only when conversion succeeded, the save returned true and
                // shouldSync is set.
                if (entity != null && saveEntity(vault, entity) == true && shouldSync) {
                    VaultManager.getInstance()?.vaultsLoader?.load(
                        dataType
                    )
                }
            }
        }
    }
}
