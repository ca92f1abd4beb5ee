/*
 * Turns decrypted vault entities into records of type T and writes records back through the vault
 * client; each subclass fixes which kind of record by supplying dataType. loadAllData picks the
 * matching list from DecryptedObjects, converts each entity on the repository's coroutine scope,
 * builds a map keyed by recordId and publishes it to LiveData on the main dispatcher. loadAllData
 * and launchWithVault do nothing unless VaultManager.getInstance() returns an instance and
 * VaultHelper reports the vault open. Subclasses implement the save, remove and refresh hooks that
 * the public save and delete methods forward to. Each instance registers an event-bus subscriber
 * when it is constructed.
 */
package com.brarilia.passwordmanager.data.dataRepos

import androidx.lifecycle.MutableLiveData
import app.breach.api.RecordInfo
import app.logout.ClearDataEvent
import app.security.ElapsedTimer
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.data.vault.datasource.conversion.AccountConversion
import com.brarilia.passwordmanager.data.vault.datasource.conversion.AccountHistoryConversion
import com.brarilia.passwordmanager.data.vault.datasource.conversion.AuthenticatorConversion
import com.brarilia.passwordmanager.data.vault.datasource.conversion.CardConversion
import com.brarilia.passwordmanager.data.vault.datasource.conversion.FileConversion
import com.brarilia.passwordmanager.data.vault.datasource.conversion.NoteConversion
import com.brarilia.passwordmanager.data.vault.datasource.conversion.PasswordBreachesConversion
import com.lanretro.helper.VaultsLoader
import events.AppEventBus
import com.lanretro.vault.VaultManager
import com.lanretro.vault.data.IdscObject
import com.lanretro.vault.data.VaultDataObject
import com.lanretro.vault.data.VaultDataObjectEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import vault.cache.DecryptedObjects

abstract class DataRepository<T : RecordInfo, Q : VaultDataObjectEntity> constructor(
    bdCoroutineScope: BdCoroutineScope
) : BaseDataHolder<T>() {

    //region inner Classes
    /**
     * Unregisters itself once a clear data event arrives.
     */
    class EventSubscriber<T : RecordInfo, Q : VaultDataObjectEntity>(val dataRepository: DataRepository<T, Q>) {

        /**
         * Receiving a ClearDataEvent removes this subscriber from the bus, so any later events are
         * not delivered to it.
         */
        fun onEvent(event: ClearDataEvent) {

            AppEventBus.getInstance().unregister(this)

        }
    }
    //endregion

    //region Properties

    protected val scope = bdCoroutineScope

    /**
     * Property initializers run in declaration order before the init block below, so subscriber
     * already exists when it is registered there.
     */
    val subscriber = EventSubscriber(this)

    private val defaultDataType = VaultsLoader.VaultDataType.WALLET_CREDIT_CARD
    //endregion

    protected abstract val dataType: VaultsLoader.VaultDataType

    //region Initialization

    init {
        // this::class is the runtime subclass, so the log line names the concrete repository
        // rather than DataRepository.
        val simpleName = this::class.java.simpleName
        Timber.d("a new instance of $simpleName has been created")
        // Every constructed repository registers its own subscriber, which stays registered until
        // a ClearDataEvent arrives.
        AppEventBus.getInstance().register(subscriber)
    }

    //endregion

    //region Methods

    fun convertFrom(
        vault: VaultManager, entity: VaultDataObjectEntity, objects: DecryptedObjects? = null
    ): T? {

        // dataType picks the converter, and the entity is cast to the matching VaultDataObject
        // subtype; an entity of another subtype throws ClassCastException. Only the LOGINS branch
        // reads objects, and it uses !!, so a LOGINS call made without DecryptedObjects throws
        // NullPointerException.
        when (dataType) {
            VaultsLoader.VaultDataType.LOGINS -> {
                return AccountConversion.convertFrom(
                    vault,
                    entity as VaultDataObject.Login,
                    objects!!.associatedUrls,
                    objects.loginIgnoredBreaches
                ) as T
            }

            VaultsLoader.VaultDataType.LOGIN_HISTORY -> return AccountHistoryConversion.convertFrom(
                entity as VaultDataObject.LoginHistory
            ) as T

            VaultsLoader.VaultDataType.NOTES -> return NoteConversion.convertFrom(
                vault, entity as VaultDataObject.Note
            ) as T

            VaultsLoader.VaultDataType.WALLET_CREDIT_CARD -> return CardConversion.convertFrom(
                vault, entity as VaultDataObject.Card
            ) as T

            VaultsLoader.VaultDataType.FILE -> return FileConversion.convertFrom(entity as VaultDataObject.File) as T

            VaultsLoader.VaultDataType.AUTHENTICATOR -> return AuthenticatorConversion.convertFrom(
                entity as VaultDataObject.Authenticator
            ) as T

            VaultsLoader.VaultDataType.PASSWORD_BREACHES -> return PasswordBreachesConversion.convertFrom(
                entity as VaultDataObject.PasswordBreach
            ) as T

            else -> throw IllegalArgumentException("Unknown parameter ${dataType}")
        }

    }

    /**
     * Converts the decrypted objects of this repository's type and publishes them
     * to [liveData], keyed by record id.
     */
    fun loadAllData(decryptedObjects: DecryptedObjects, liveData: MutableLiveData<HashMap<String, T>>) {
        // Started before the vault check and stopped on the main thread, so the logged time covers
        // the background conversion and the thread switch.
        val overAllTimer = ElapsedTimer()
        VaultManager.getInstance()?.let { vault ->

            if (!isVaultReady()) return

            // Conversion runs in the repository's coroutine scope instead of on the caller's
            // thread.
            scope.scope.launch {
                val records = arrayListOf<T>()
                selectList(decryptedObjects).forEach {
                    // Entities whose conversion returns null are dropped instead of being added to
                    // the list.
                    convertFrom(vault, it, decryptedObjects)?.let { current -> records.add(current) }
                }

                val map = hashMapOf<String, T>()
                records.forEach {
                    // When two records share a recordId, the later one in list order replaces the
                    // earlier in the map.
                    map[it.recordId] = it
                }

                // LiveData.value may only be set on the main thread, hence the switch to
                // Dispatchers.Main before publishing.
                withContext(Dispatchers.Main) {
                    overAllTimer.stop()
                    Timber.d("send Live Data :${dataType}, took ${overAllTimer.getElapsedMillis()} ms")
                    liveData.value = map
                }
            }
        }
    }

    /**
     * Has no isVaultReady check. Returns null when there is no VaultManager instance or no object
     * with this id; convertFrom is called without DecryptedObjects.
     */
    open fun getById(id: String): T? {
        VaultManager.getInstance()?.let { vault ->

            vault.getVaultDataObjectById(dataType, id)?.let {
                return convertFrom(vault, it)
            }
        }

        return null
    }

    fun saveRecord(record: T) {
        // Same as save with the default, passing true as notifyChange.
        saveRecord(record, true)
    }

    /**
     * shouldSync is passed straight through as the notifyChange argument of the abstract
     * saveRecord.
     */
    fun save(record: T, shouldSync: Boolean = true) {
        saveRecord(record, shouldSync)
    }

    fun deleteById(id: String) {
        // Deletion from this entry point always passes notifyChange as true.
        removeById(id, true)
    }

    /**
     * The casts to List<Q> are unchecked, so a list whose elements do not match Q fails only when
     * an element is later used as Q.
     */
    protected fun selectList(decryptedObjects: DecryptedObjects ): List<Q> {
        return  when (dataType) {
            VaultsLoader.VaultDataType.LOGINS -> decryptedObjects.logins as List<Q>
            VaultsLoader.VaultDataType.LOGIN_HISTORY -> decryptedObjects.loginHistory as List<Q>
             VaultsLoader.VaultDataType.NOTES -> decryptedObjects.notes  as List<Q>
            VaultsLoader.VaultDataType.WALLET_CREDIT_CARD -> decryptedObjects.cards  as List<Q>
            VaultsLoader.VaultDataType.FILE -> decryptedObjects.files  as List<Q>
            VaultsLoader.VaultDataType.AUTHENTICATOR -> decryptedObjects.authenticators  as List<Q>
             VaultsLoader.VaultDataType.PASSWORD_BREACHES -> decryptedObjects.passwordBreaches  as List<Q>
             else -> throw IllegalArgumentException("Unknown parameter ${dataType}")
        }
    }

    /** Replaces the cached records with those in decryptedObjects. */
    abstract fun updateFromVault(decryptedObjects: DecryptedObjects)

    abstract fun saveRecord(record: T, notifyChange: Boolean)

    abstract fun removeById(id: String, notifyChange: Boolean)

    /**
     * Runs block in the repository scope with the open vault; does nothing when there is no
     * VaultManager instance or the vault is not open.
     */
    protected fun launchWithVault(block: suspend (VaultManager) -> Unit) {
        // The vault is captured before launching, so block receives the instance that existed when
        // it was scheduled.
        val vault = VaultManager.getInstance() ?: return
        if (!isVaultReady()) return
        scope.scope.launch { block(vault) }
    }

    fun createAll(vault: VaultManager, list: List<IdscObject>): Boolean? {
        // Returns null when the vault has no client, otherwise the client's own result.
        return vault.client?.createMultiple(list)
    }

    fun saveEntity(vault: VaultManager, vaultEntity: IdscObject): Boolean? {
        val guid: String = vaultEntity.id
        var result: Boolean? = null

        // Uses the entity id as the guid and looks it up under this repository's dataType to
        // choose between create and update.
        if (!existsInVault(vault, guid)) {
            Timber.d("create vault Entity :${vaultEntity.type}")
            result = vault.client?.create(vaultEntity)

        } else {
            Timber.d("update vault Entity :${vaultEntity.type}")

            result = vault.client?.update(vaultEntity)
        }

        // Stays null when vault.client is null in either branch.
        return result
    }

    fun existsInVault(vault: VaultManager, guid: String): Boolean {
        return vault.isVaultItemExistByGuid(guid, dataType)
    }

    fun isVaultReady(): Boolean {
        return VaultHelper.isVaultOpen()
    }



    //endregion

}
