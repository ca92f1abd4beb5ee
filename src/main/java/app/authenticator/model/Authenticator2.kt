package app.authenticator.model

import app.breach.api.RecordInfo
import app.vault2.VaultItem
import app.records.RecordMetadata
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.DateHelper

open class Authenticator2(
    service: String = "",
    username: String = "",
    key: String = "",
    createdAt: String = DateHelper.currentTimestampGmt(),
    val id: String = VaultIds.newGuid()
) : GSONModel, RecordInfo, VaultItem {
    override val recordId: String
        get() = id

    var data = AuthenticatorData(service, username, key, createdAt)

    var metadata = RecordMetadata(createdAt)

    var version = "2"

    /**
     * The copy keeps the source id, so it stands for the same record. Field timestamps restart at
     * the source's createdAt; metadata and version are then taken from the source.
     */
    constructor(authenticator: Authenticator2) : this(
        authenticator.getService(),
        authenticator.getUsername(),
        authenticator.getKey(),
        authenticator.metadata.createdAt,
        authenticator.id
    ) {
        metadata = RecordMetadata(authenticator.metadata)
        version = authenticator.version
    }

    private fun currentTimestamp() =
        DateHelper.currentTimestampGmt()

    fun getKey() = data.key.value

    fun getService() = data.service.value
    fun getUsername() = data.username.value

    /**
     * Each setter stamps the field and metadata with one timestamp, so metadata.modifiedAt follows
     * the latest field edit; pass modifiedAt to keep a known time.
     */
    fun setKey(key: String, modifiedAt: String = currentTimestamp()) {
        data.key.value = key
        data.key.modifiedAt = modifiedAt
        metadata.modifiedAt = modifiedAt
    }

    fun setService(service: String, modifiedAt: String = currentTimestamp()) {
        data.service.value = service
        data.service.modifiedAt = modifiedAt
        metadata.modifiedAt = modifiedAt
    }

    fun setUsername(username: String, modifiedAt: String = currentTimestamp()) {
        data.username.value = username
        data.username.modifiedAt = modifiedAt
        metadata.modifiedAt = modifiedAt
    }

    fun setCreatedAt(ts: String) {
        metadata.lastUsedAt = ts
    }

    fun setModifiedAt(ts: String) {
        metadata.modifiedAt = ts
    }

    override fun toString(): String {
        var output = "\nAuthenticator =\tusername: ${getUsername()}\n"
        output += "\t\t + service:${getService()}\n"
        output += "\t\t + key:${getKey()}"
        return output
    }
}
