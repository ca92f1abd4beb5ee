/*
 * Models a stored TOTP authenticator. Service, username and key sit in timestamped items inside
 * data, while metadata keeps the record-wide creation and modification times. Each update method
 * writes the value, that item's modifiedAt and metadata.modifiedAt with one timestamp, so they
 * match after a change. The read-only getters and generateCode always read data at the moment of
 * the call.
 */
package app.authenticator.model

import app.breach.api.RecordInfo
import com.brarilia.passwordmanager.data.models.RecordType
import auth.otp.TotpGenerator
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
) : GSONModel, RecordInfo {
    override val recordId: String
        get() = id

    override val recordType: RecordType
        get() = RecordType.AUTHENTICATOR

    var data = AuthenticatorData(service, username, key, createdAt)

    var metadata = RecordMetadata(createdAt)

    var version = "2"

    /**
     * Copies the source's current values, but each data item is stamped with the source's
     * createdAt rather than its own modifiedAt. The body then takes metadata and version from the
     * source.
     */
    constructor(authenticator: Authenticator2) : this(
        authenticator.service,
        authenticator.username,
        authenticator.key,
        authenticator.metadata.createdAt,
        authenticator.id
    ) {
        // This replaces the metadata that the primary constructor built from createdAt alone.
        metadata = RecordMetadata(authenticator.metadata)
        version = authenticator.version
    }

    private fun currentTimestamp() =
        DateHelper.currentTimestampGmt()

    val key get() = data.key.value

    val service get() = data.service.value
    val username get() = data.username.value

    /** The current six-digit code (RFC 6238, 30-second periods) from the key. */
    fun generateCode(): String = TotpGenerator(key).generate()

    /**
     * The default timestamp is taken anew on each call. Passing one value lets the item and the
     * record share an exact time.
     */
    fun updateKey(key: String, modifiedAt: String = currentTimestamp()) {
        data.key.value = key
        data.key.modifiedAt = modifiedAt
        metadata.modifiedAt = modifiedAt
    }

    fun updateService(service: String, modifiedAt: String = currentTimestamp()) {
        data.service.value = service
        data.service.modifiedAt = modifiedAt
        metadata.modifiedAt = modifiedAt
    }

    fun updateUsername(username: String, modifiedAt: String = currentTimestamp()) {
        data.username.value = username
        data.username.modifiedAt = modifiedAt
        metadata.modifiedAt = modifiedAt
    }

    /**
     * These two setters change only the record metadata and leave the timestamps of the data items
     * as they are.
     */
    fun setCreatedAt(ts: String) {
        metadata.createdAt = ts
    }

    fun setModifiedAt(ts: String) {
        metadata.modifiedAt = ts
    }

    override fun toString(): String {
        var output = "\nAuthenticator =\tusername: $username\n"
        output += "\t\t + service:$service\n"
        output += "\t\t + key:$key"
        return output
    }
}
