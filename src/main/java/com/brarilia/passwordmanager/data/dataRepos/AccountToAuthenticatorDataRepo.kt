/*
 * Holds decrypted account-to-authenticator links in a LiveData map keyed by record id, backed by
 * encrypted RecordStorage. Records load in the background at construction and on reload: the sync
 * manager's encrypted records are decrypted with the unmanaged key. clear posts null. Saves and
 * deletes write storage off the main thread, then update the map on the UI thread and optionally
 * start a Cognito sync. Errors go to the inherited exceptionHandler.
 */
package com.brarilia.passwordmanager.data.dataRepos

import androidx.lifecycle.MutableLiveData
import app.core.shared.crypto.EncryptionKeys
import app.core.shared.entities.records.AccountToAuthenticator
import app.core.shared.repos.base.SyncedDataRepo
import app.core.shared.repos.model.Displayable
import app.core.shared.storage.RecordStorage
import com.brarilia.passwordmanager.amazoncognito.PMCognitoSyncManager
import com.brarilia.passwordmanager.models.RecordType
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class AccountToAuthenticatorDataRepo constructor(cognitoManager: PMCognitoSyncManager) : SyncedDataRepo(cognitoManager) {
    override val tag = AccountToAuthenticatorDataRepo::class.java.simpleName
    /**
     * The map is null before the first load and after clear. While it is null, saves and deletes
     * still change storage but leave the map untouched.
     */
    val records = MutableLiveData<HashMap<String, AccountToAuthenticator>?>()
    private var loaded = false

    val allRecords: Collection<AccountToAuthenticator>?
        get() = records.value?.values

    init {
        doAsync(exceptionHandler) { loadRecords() }
    }

    override fun clear() {
        records.postValue(null)
        loaded = false
    }

    override fun reload() {
        doAsync(exceptionHandler) {
            loadRecords()
        }
    }

    fun findRecord(
        recordId: String,
        recordType: RecordType,
    ): AccountToAuthenticator? {
        // Ordinal 4 matches on authenticatorRecordId and every other type matches on
        // accountRecordId. The result is the first match in map order, or null.
        return records.value?.values?.firstOrNull {
            when (recordType.ordinal) {
                4 -> {
                    it.authenticatorRecordId == recordId
                }
                else -> {
                    it.accountRecordId == recordId
                }
            }
        }
    }

    fun findByRecordId(
        recordId: String,
        type: RecordType,
    ): List<AccountToAuthenticator>? {
        // Uses the same matching rule as findRecord but returns every match. It is null when
        // nothing is loaded.
        return records.value?.values?.filter {
            when (type.ordinal) {
                4 -> {
                    it.authenticatorRecordId == recordId
                }
                else -> {
                    it.accountRecordId == recordId
                }
            }
        }
    }

    fun filterRecords(
        recordId: String,
        recordType: RecordType,
    ): List<AccountToAuthenticator>? {
        return records.value?.values?.filter {
            when (recordType.ordinal) {
                4 -> {
                    it.authenticatorRecordId == recordId
                }
                else -> {
                    it.accountRecordId == recordId
                }
            }
        }
    }

    fun deleteByRecordId(
        recordId: String,
        type: RecordType,
        shouldSync: Boolean = true,
    ) {
        // Each match is deleted by its own id, so a match with shouldSync true triggers a separate
        // sync.
        findByRecordId(recordId, type)?.let {
            for (item in it) {
                deleteRecord(item.id, shouldSync)
            }
        }
    }

    override fun deleteRecord(
        id: String,
        shouldSync: Boolean,
    ) {
        doAsync(exceptionHandler) {
            RecordStorage.delete(RecordType.ACC_TO_AUTH, id)
            uiThread {
                records.value?.remove(id)
                // remove keeps the same map instance, so reassigning the value is what notifies
                // observers.
                records.value = records.value
            }

            // The sync runs on the background thread and may start before the UI-thread update has
            // applied.
            if (shouldSync) {
                cognitoManager.sync()
            }
        }
    }

    override fun saveRecord(
        displayable: Displayable,
        shouldSync: Boolean,
    ) {
        (displayable as AccountToAuthenticator).also { r ->
            doAsync(exceptionHandler) {
                // A missing key throws before anything is stored.
                val unmanagedKey = EncryptionKeys.unmanagedKey() ?: throw RuntimeException("Key not available")
                RecordStorage.store(
                    r.encrypt(unmanagedKey).toString(),
                    RecordStorage.storageKey(RecordType.ACC_TO_AUTH, r.id),
                )
                uiThread {
                    records.value?.put(r.id, r)
                    records.value = records.value
                }

                if (shouldSync) {
                    cognitoManager.sync()
                }
            }
        }
    }

    /**
     * postValue lets this run on a background thread. When retrieveRecords returns null, both
     * records and loaded stay unchanged.
     */
    fun loadRecords() {
        val unmanagedKey = EncryptionKeys.unmanagedKey() ?: throw RuntimeException("Key not available")
        val recordsEncrypted = syncManager.retrieveRecords()
        if (recordsEncrypted != null) {
            val decrypted = RecordStorage.decryptAll(recordsEncrypted, unmanagedKey)
            records.postValue(decrypted)
            loaded = true
        }
    }
}
