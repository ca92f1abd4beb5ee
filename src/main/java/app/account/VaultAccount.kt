/*
 * Holds one saved login as a Gson-serialized model with its identity, credentials, host fields and
 * a nested AccountData in which each setting keeps its own modifiedAt. Most setters write a value
 * into data, stamp that entry and also move the record's modifiedAt, so one edit leaves both
 * levels with the same time. updateTimestampsForChanges compares the record with a previous copy,
 * stamps LoginEntry for each field that changed and clears the warning state tied to that field.
 * Equality and hashing cover identity, credentials, favorite flag and data, but not timestamps,
 * counters or host fields.
 */
package app.account

import app.breach.api.AccountBreachInfo
import app.storage.model.StringItem
import app.storage.model.TimestampedFlag
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.DomainUtils
import com.brarilia.passwordmanager.utils.DateHelper
import com.google.gson.annotations.SerializedName

class VaultAccount : GSONModel, AccountBreachInfo {
    @SerializedName("id")
    var accountId: String
    var domain: String
    var label: String
    var protocol: String
    var email: String
    var username: String
    var password: String
    var modifiedAt: String
    var userModifiedAt: String
    @SerializedName("lastUsedAt")
    var lastUsedTime: String
    var data: AccountData
    var timestamps: LoginEntry
    private val version: String
    /**
     * Holds either 0 or 1 from setPushed, or any count given to setPushedCount.
     */
    private var pushed: Int
    var authenticatorId: String

    @SerializedName("times_used")
    var timesUsed: Int

    @SerializedName("page_host")
    var pageHost: String

    @SerializedName("form_host")
    var formHost: String

    @SerializedName("login_url")
    var loginUrl: String

    private var createdAt: String

    @SerializedName("is_favorite")
    var isFavorite: Boolean

    @JvmOverloads
    constructor(id: String? = VaultIds.newGuid(), domain: String? = "", label: String? = "", username: String? = "", email: String? = "", password: String? = "") {
        pushed = 0
        timesUsed = 0
        version = "1"
        authenticatorId = ""
        pageHost = ""
        formHost = ""
        loginUrl = ""
        createdAt = ""
        isFavorite = false
        // An explicit null id still gets a fresh GUID, because the default value applies only when
        // the argument is left out.
        this.accountId = id ?: VaultIds.newGuid()
        this.domain = domain ?: ""
        this.label = label ?: ""
        protocol = ""
        this.email = email ?: ""
        this.username = username ?: ""
        this.password = password ?: ""
        modifiedAt = ""
        userModifiedAt = ""
        lastUsedTime = ""
        data = AccountData()
        timestamps = LoginEntry()
    }

    /**
     * Copy constructor
     * @param account Input instance to be duplicated
     */
    constructor(account: VaultAccount) {
        // The copy keeps identity, credentials, favorite flag, data, creation and usage times, and
        // modified time. It resets counters, authenticatorId, host and URL fields, and per-field
        // LoginEntry timestamps.
        pushed = 0
        timesUsed = 0
        version = "1"
        authenticatorId = ""
        pageHost = ""
        formHost = ""
        loginUrl = ""
        createdAt = ""
        isFavorite = false
        protocol = ""
        userModifiedAt = ""
        timestamps = LoginEntry()
        accountId = account.accountId
        domain = account.domain
        label = account.label
        username = account.username
        email = account.email
        password = account.password
        isFavorite = account.isFavorite
        // AccountData is built from the source's data rather than shared by reference, so the
        // copy's setting entries are separate objects from the source's.
        data = AccountData(account.data)
        // setCreatedAt overwrites modifiedAt and userModifiedAt with the creation time. modifiedAt
        // is therefore assigned from the source only after this call, or the source's value would
        // be lost.
        setCreatedAt(account.createdAt)
        lastUsedTime = account.lastUsedTime
        modifiedAt = account.modifiedAt
    }

    fun setBrariliaBreachesIgnoreList(brariliaBreachesIgnoreList: List<Int>, modifiedAt: String = currentTimestamp) {
        data.ignoreBrariliaBreachedWebsite.set(brariliaBreachesIgnoreList)
        data.ignoreBrariliaBreachedWebsite.modifiedAt = modifiedAt
        this.modifiedAt = modifiedAt
    }

    fun setCreatedAt(createdAt: String) {
        this.createdAt = createdAt
        modifiedAt = createdAt
        userModifiedAt = createdAt
        // An empty creation time still clears modifiedAt and userModifiedAt, but leaves the data
        // and LoginEntry timestamps as they were.
        if (createdAt.isNotEmpty()) {
            data.updateTimestamps(this.createdAt)
            timestamps.setAllFields(this.createdAt)
        }
    }

    fun getCreatedAt(): String {
        return createdAt
    }

    fun setIgnoreAuc(flag: Boolean, modifiedAt: String = currentTimestamp) {
        data.ignoreAUC.value = flag
        data.ignoreAUC.modifiedAt = modifiedAt
        this.modifiedAt = modifiedAt
    }

    fun setDependentBreachesList(dependentBreachesList: List<String>, modifiedAt: String = currentTimestamp) {
        // toMutableList builds a new list, so later changes to the caller's list do not reach the
        // stored value.
        data.ignoreDependentWarnings.value = dependentBreachesList.toMutableList()
        data.ignoreDependentWarnings.modifiedAt = modifiedAt
        this.modifiedAt = modifiedAt
    }

    fun setIgnoreInsecureProtocol(enabled: Boolean, modifiedAt: String = currentTimestamp) {
        data.ignoreInsecureProtocol.value = enabled
        data.ignoreInsecureProtocol.modifiedAt = modifiedAt
        this.modifiedAt = modifiedAt
    }

    fun setIgnoreReused(reused: Boolean, modifiedAt: String = currentTimestamp) {
        data.ignoreReused.value = reused
        data.ignoreReused.modifiedAt = modifiedAt
        this.modifiedAt = modifiedAt
    }

    /**
     * Marks the account as 'excluded'.
     * @param excluded Account excluded flag
     */
    fun setExcludedFlag(excluded: Boolean, modifiedAt: String = currentTimestamp) {
        // The excluded state lives in the isDemoAccount entry. Unlike the other setters, this one
        // leaves the record-level modifiedAt unchanged.
        data.isDemoAccount.value = excluded
        data.isDemoAccount.modifiedAt = modifiedAt
    }

    /**
     * @return Gets the account excluded flag
     */
    val isExcluded: Boolean
        get() = data.isDemoAccount.value

    fun setIgnorePasswordStrength(ignorePasswordStrength: Int?, modifiedAt: String = currentTimestamp) {
        data.ignorePasswordStrength.value = ignorePasswordStrength
        data.ignorePasswordStrength.modifiedAt = modifiedAt
        this.modifiedAt = modifiedAt
    }

    override val recordId: String
        get() = accountId
    /**
     * Writes go through setCreatedAt, so assigning creationDate also resets modifiedAt and
     * userModifiedAt and, when the value is non-empty, the nested timestamps.
     */
    var creationDate: String
        get() = createdAt
        set(value) = setCreatedAt(value)
    override val date: String
        get() = createdAt
    override val title: String
        get() = modifiedAt
    override val lastUsedDate: String
        get() = lastUsedTime
    override val key: String
        get() {
            // An empty label falls back to the TLD that DomainUtils derives from domain; a
            // non-empty label is used as is.
            return if (label.isEmpty()) DomainUtils.getTld(domain) else label
        }
    override val secondaryKey: String
        get() = if (username.isEmpty()) email else username
    override val tagNames: Set<String>
        get() = data.tags.value

    val value: String
        get() = data.notes.value

    override val recordType: RecordType
        get() = RecordType.ACCOUNT

    fun updateValue(value: String) {
        // The value is compared first, so writing the same notes text keeps both the notes stamp
        // and modifiedAt unchanged.
        if (data.notes.value != value) {
            modifiedAt = currentTimestamp
            // A new StringItem replaces the old notes entry, and it carries the same timestamp
            // just given to the record.
            data.notes = StringItem(value, modifiedAt)
        }
    }

    fun setFlagWithTimestamp(flag: Boolean, modifiedAt: String = currentTimestamp) {
        data.passwordAutoGenerated.value = flag
        data.passwordAutoGenerated.modifiedAt = modifiedAt
        this.modifiedAt = modifiedAt
    }

    val isFlagged: Boolean
        get() = data.passwordAutoGenerated.value

    /**
     * Unlike updateValue, this method stamps even when the flag is unchanged, and it replaces the
     * TimestampedFlag object rather than mutating it.
     */
    fun updateFlag(flag: Boolean) {
        modifiedAt = currentTimestamp
        data.passwordAutoGenerated = TimestampedFlag(flag, modifiedAt)
    }

    /**
     * Evaluated on each read, so every default modifiedAt argument gets the time of its own call,
     * in GMT.
     */
    val currentTimestamp: String
        get() = DateHelper.currentTimestampGmt()

    fun setHibpPasswordBreachIgnore(hibpPasswordBreachIgnore: String, modifiedAt: String = currentTimestamp) {
        data.ignoreHibpBreachedPassword.value = hibpPasswordBreachIgnore
        data.ignoreHibpBreachedPassword.modifiedAt = modifiedAt
        this.modifiedAt = modifiedAt
    }

    fun setHibpUsernameBreachesIgnoreList(hibpUsernameBreachesIgnoreList: List<String>, modifiedAt: String = currentTimestamp) {
        data.ignoreHibpBreachedAccount.value = hibpUsernameBreachesIgnoreList.toMutableList()
        data.ignoreHibpBreachedAccount.modifiedAt = modifiedAt
        this.modifiedAt = modifiedAt
    }

    fun setHibpWebsiteBreachesIgnoreList(hibpWebsiteBreachesIgnoreList: List<String>, modifiedAt: String = currentTimestamp) {
        data.ignoreHibpBreachedWebsite.value = hibpWebsiteBreachesIgnoreList.toMutableList()
        data.ignoreHibpBreachedWebsite.modifiedAt = modifiedAt
        this.modifiedAt = modifiedAt
    }

    fun setPushed(pushedFlag: Boolean) {
        pushed = if (pushedFlag) 1 else 0
    }

    fun setPushedCount(pushedCount: Int) {
        pushed = pushedCount
    }

    fun addTag(tag: String, modifiedAt: String = currentTimestamp) {
        // The tag set and its stamp are updated together, so sync sees a changed tag set with the
        // same time as the record.
        data.tags.add(tag)
        data.tags.touch(modifiedAt)
        this.modifiedAt = modifiedAt
    }

    fun removeTag(tag: String, modifiedAt: String = currentTimestamp) {
        data.tags.remove(tag)
        data.tags.touch(modifiedAt)
        this.modifiedAt = modifiedAt
    }

    fun setTags(tags: Collection<String>, modifiedAt: String = currentTimestamp) {
        // Clearing before addAll makes the given collection the whole new tag set instead of
        // merging it with the old tags.
        data.tags.clear()
        data.tags.addAll(tags)
        data.tags.touch(modifiedAt)
        this.modifiedAt = modifiedAt
    }

    fun clearTags(modifiedAt: String = currentTimestamp) {
        data.tags.clear()
        data.tags.touch(modifiedAt)
        this.modifiedAt = modifiedAt
    }

    /**
     * A null previous only moves the record's modifiedAt. Without a baseline, no per-field
     * timestamp or warning state changes.
     */
    fun updateTimestampsForChanges(previous: VaultAccount?, modifiedAt: String) {
        this.modifiedAt = modifiedAt
        if (previous != null) {
            // A changed domain makes stored breached-website decisions stale, so they are reset
            // along with stamping the domain time.
            if (domain != previous.domain) {
                timestamps.domain = modifiedAt
                data.resetBreachedWebsiteWarnings()
            }
            // An email change clears the ignored breached-account list, because that list belongs
            // to the old address.
            if (email != previous.email) {
                timestamps.email = modifiedAt
                data.resetIgnoreHibpBreachedAccount()
            }
            if (isFavorite != previous.isFavorite) {
                timestamps.isFavorite = modifiedAt
            }
            if (label != previous.label) {
                timestamps.label = modifiedAt
            }
            // A new password clears ignored password warnings, so checks run again against the new
            // value.
            if (password != previous.password) {
                timestamps.password = modifiedAt
                data.resetIgnoredPasswordWarnings()
            }
            if (username != previous.username) {
                timestamps.username = modifiedAt
            }
        }
    }

    override val isMarkedFavorite: Boolean
        get() = isFavorite

    override fun equals(other: Any?): Boolean {
        // Timestamps, createdAt, counters and host fields are excluded, so two records that differ
        // only in those fields compare equal.
        return other is VaultAccount && accountId == other.accountId && domain == other.domain && label == other.label && email == other.email && username == other.username && password == other.password && isFavorite == other.isFavorite && data == other.data
    }

    override fun hashCode(): Int {
        // Uses the same fields as equals, combined with the usual 31 multiplier, so equal records
        // always hash alike.
        var result = accountId.hashCode()
        result = 31 * result + domain.hashCode()
        result = 31 * result + label.hashCode()
        result = 31 * result + email.hashCode()
        result = 31 * result + username.hashCode()
        result = 31 * result + password.hashCode()
        result = 31 * result + data.hashCode()
        result = 31 * result + isFavorite.hashCode()
        return result
    }
}
