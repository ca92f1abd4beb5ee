/*
 * Exposes a process-wide vault facade that forwards operations to IDSCManager and VaultsLoader.
 * init must run before getInstance; it builds a fresh instance, initializes the context-bound
 * helpers, publishes the configuration properties, and only then fills the idscManager, client and
 * vaultsLoader fields. The suspend methods switch to Dispatchers.IO and return failures inside
 * Result instead of throwing. All other methods run on the caller's thread and let exceptions from
 * the manager propagate.
 */
package com.lanretro.vault

import android.content.Context
import app.jobs.JobEngine
import app.security.IdsafeUtils
import com.lanretro.helper.IDSCManager
import com.lanretro.helper.VaultDataListener
import com.lanretro.helper.VaultEntry
import com.lanretro.helper.VaultsLoader
import com.lanretro.helper.VaultsLoader.VaultDataType
import com.lanretro.idsc.IdscClient
import com.lanretro.idsc.IdscPreference
import com.lanretro.idsc.IdscProperties
import com.lanretro.idsc.data.type.SecureString
import com.lanretro.mobile.idsc.shared.config.ConfigurationManager
import com.lanretro.mobile.idsc.shared.util.Utils
import com.lanretro.util.ErrorDatabase
import com.lanretro.vault.data.IdscObject
import com.lanretro.vault.data.VaultDataObjectEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vault.cache.DecryptedObjects
import java.util.Properties

class VaultManager private constructor() {

    /**
     * Assigned at the end of init; listener registration and searchTags use it, so touching it
     * before init completes throws.
     */
    lateinit var vaultsLoader: VaultsLoader

    var naInterface : NAInterface? = null

    /**
     * Copied from idscManager.client once during init.
     */
    var client : IdscClient? = null

    /**
     * Every vault operation below delegates here; it is set only after the properties have been
     * published in init.
     */
    lateinit var idscManager: IDSCManager

    companion object {

        /**
         * Stays null until init; each further init call replaces it with a new, separately wired
         * object.
         */
        private var instance: VaultManager? = null

        fun getInstance(): VaultManager {

            return instance ?: throw RuntimeException("Call init() first")
        }

        /**
         * The instance is assigned before the subsystems start, so getInstance called while init
         * is still running returns an object whose lateinit fields are not yet set.
         */
        fun init(context: Context, naInterface: NAInterface, vaultConfigFilePath: String?) {
            instance = VaultManager()
            instance?.naInterface = naInterface

            IDSCManager.init(context)
            JobEngine.initialize(context)
            ConfigurationManager.init(context)
            ErrorDatabase.init(context)
            IdsafeUtils.init(context)
            IdscPreference.setContext(context)
            Utils.setContext(context)

            var properties: Properties? = null
            var manager = ConfigurationManager.getInstance()
            // The let block ends in an assignment, so it returns Unit rather than null; run
            // therefore executes only for a null path, even if loadProperties yields null.
            vaultConfigFilePath?.let {
                properties = manager.loadProperties(it)
            } ?: run {
                properties = manager.loadDefaultProperties()
            }

            // Published before IDSCManager.getInstance and VaultsLoader.getInstance are read
            // below.
            IdscProperties.setProperties(properties)

            instance?.idscManager = IDSCManager.getInstance()
            instance?.client = instance?.idscManager?.client
            instance?.vaultsLoader = VaultsLoader.getInstance()
        }
    }

    fun registerVaultObserver(listener: VaultDataListener) {
        this.vaultsLoader.addListener(listener)
    }

    fun unRegisterVaultObserver(listener: VaultDataListener) {
        this.vaultsLoader.removeListener(listener)
    }

    /**
     * True means the vault is not empty; a failure while checking comes back as Result(null, e)
     * rather than being thrown.
     */
    suspend fun hasVault() : Result<Boolean>  {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                Result(!idscManager.isVaultEmpty)

            } catch (e: Exception) {
                Result(null, e)
            }
        }
    }

    suspend fun openVaultUsingPassword(vaultPassword: String?) : Result<Boolean>  {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                // The password may be null and is wrapped unchanged; the Boolean is whatever
                // openVault reports.
                Result(idscManager.openVault(SecureString(vaultPassword)))
            } catch (e: Exception) {
                Result(null, e)
            }
        }
    }

    /**
     * Same IO switch and error wrapping as openVaultUsingPassword, but no password is supplied.
     */
    suspend fun openVaultSeamlessly() : Result<Boolean>  {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                Result(idscManager.openVaultUsingKeyStore())
            } catch (e: Exception) {
                Result(null, e)
            }
        }
    }

    /**
     * Not suspending, so this runs on the caller's thread and any exception escapes.
     */
    fun closeVault() {
        idscManager.closeVault()
    }

    val isVaultOpen: Boolean
        get() = idscManager.isVaultReady

    fun forceRefresh() {
        idscManager.invalidateCaches()
    }

    fun getTagNameByGuid(guid: String): String? {
        return idscManager.getTagName(guid)
    }

    fun deleteTagItem(tagId: String, tagItemGuid: String): Boolean {
        return idscManager.unlinkTag(tagId, tagItemGuid)
    }

    /**
     * loadTags fills entries in place and returns a status code; only 1 counts as success. For
     * example, a return of 0 yields Result(null, RuntimeException) and drops anything already
     * added. Exceptions thrown by loadTags are not caught.
     */
    fun searchTags(query: String?) : Result<out List<VaultEntry>>  {
        var entries = mutableListOf<VaultEntry>()
        val success = vaultsLoader.loadTags(entries, query, idscManager)
        return if (success == 1) {
            Result(entries, null)
        } else {
            Result(null, RuntimeException("Error retrieving data"))
        }
    }

    fun getTagsForVaultItem(vaultItemGuid: String?): Set<String>?{
        return idscManager.getTagIds(vaultItemGuid)
    }

    fun isVaultItemExistByGuid(key: String, vaultItemType: VaultDataType) : Boolean {
        return idscManager.containsItem(key, vaultItemType)
    }

    fun getVaultDataByGuid(key: String, itemFieldType: Int, vaultDataType: VaultDataType): String? {
        return idscManager.getItemField(key, itemFieldType, vaultDataType)
    }

    fun getVaultDataObjectById(objectType: VaultDataType, guid: String): VaultDataObjectEntity? {
        return idscManager.getVaultObject(objectType, guid)
    }


    /**
     * Registers a vault only when none exists yet; an existing vault is left untouched and
     * Result(false) is returned.
     */
    suspend fun createVault(vaultPassword: String?, vaultPassHint: String?) : Result<Boolean> {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                // If reading the vault state fails, the exception is caught below and returned
                // inside Result.
                if (idscManager.isVaultEmpty) {
                    // Any value registerVault returns is ignored, so Result(true) means only that
                    // no exception was thrown.
                    idscManager.registerVault(SecureString(vaultPassword), vaultPassHint)
                    return@withContext Result(true)
                } else {
                    return@withContext Result(false)
                }
            } catch (e: Exception) {
                Result(null, e)
            }
        }
    }

    /**
     * Returns the manager's single Boolean for the whole batch.
     */
    fun addMultipleVaultItems(idscObjects: List<IdscObject>): Boolean {
        return this.idscManager.createItems(idscObjects)
    }

    val vaultPasswordHint: String?
        get() = idscManager.vaultPasswordHint

    /**
     * Decrypts synchronously on the caller's thread, unlike the suspend open and create methods.
     */
    fun decryptVaultData(): DecryptedObjects {
        return idscManager.decryptVaultData()
    }

    fun addTagItem(tagId: String, tagItemGuid: String, itemType: VaultDataType): Boolean {
        return this.idscManager.updateTag(tagId, tagItemGuid, itemType)
    }

    val loginCount: Int
        get() = idscManager.countLogins()

    val creditCardCount: Int
        get() = idscManager.countCreditCards()

    val authenticatorCount: Int
        get() = idscManager.countAuthenticators()

    val fileCount: Int
        get() = idscManager.countFiles()

    val noteCount: Int
        get() = idscManager.countNotes()

    /**
     * Each delete method passes its key straight to the manager and returns its Boolean unchanged.
     */
    fun deleteLoginIgnoredBreaches(guid: String): Boolean {
        return this .idscManager.removeLoginIgnoredBreach(guid)
    }

    fun deleteLogin(key: String): Boolean {
        return this .idscManager.removeLogin(key)
    }

    fun deleteCreditCard(key: String): Boolean {
        return this .idscManager.removeCreditCard(key)
    }

    fun deleteAuthenticator(guid: String): Boolean {
        return this .idscManager.removeAuthenticator(guid)
    }

    fun deleteFile(guid: String): Boolean {
        return this .idscManager.removeFile(guid)
    }

    /**
     * Unlike the other delete methods, this one accepts a null guid and forwards it as is.
     */
    fun deleteNote(guid: String?): Boolean {
        return this .idscManager.removeNote(guid)
    }

    fun deletePasswordBreaches(guid: String): Boolean {
        return this .idscManager.removePasswordBreach(guid)
    }

    fun deleteLoginHistory(guid: String): Boolean {
        return this.idscManager.removeLoginHistory(guid)
    }

    fun deleteAssociatedUrl(guid: String): Boolean {
        return this .idscManager.removeAssociatedUrl(guid)
    }

}
