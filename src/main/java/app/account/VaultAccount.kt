package app.account

import app.breach.api.AccountBreachInfo
import app.vault2.VaultItem
import app.storage.model.StringItem
import app.storage.model.TimestampedFlag
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.AppUtils
import com.brarilia.passwordmanager.utils.DateHelper
import com.google.gson.annotations.SerializedName

class VaultAccount : GSONModel, AccountBreachInfo, VaultItem {
    var id: String
    var domain: String
    var label: String
    var protocol: String
    var email: String
    var username: String
    var password: String
    var modifiedAt: String
    var userModifiedAt: String
    var lastUsedAt: String
    var data: AccountData
    var timestamps: LoginEntry
    private val version: String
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

    /**
     * JvmOverloads produces Java overloads for the defaults. An explicit null is replaced below: a
     * new GUID for id, an empty string for the others.
     */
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
        this.id = id ?: VaultIds.newGuid()
        this.domain = domain ?: ""
        this.label = label ?: ""
        protocol = ""
        this.email = email ?: ""
        this.username = username ?: ""
        this.password = password ?: ""
        modifiedAt = ""
        userModifiedAt = ""
        lastUsedAt = ""
        data = AccountData()
        timestamps = LoginEntry()
    }

    /**
     * Copy constructor
     * @param account Input instance to be duplicated
     */
    constructor(account: VaultAccount) {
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
        // A copy starts with fresh per-field timestamps, zero use and push counts and a version of
        // "1"; only identity, credentials, favorite, data, createdAt, lastUsedAt and modifiedAt
        // come from the source.
        timestamps = LoginEntry()
        id = account.id
        domain = account.domain
        label = account.label
        username = account.username
        email = account.email
        password = account.password
        isFavorite = account.isFavorite
        data = AccountData(account.data)
        // This also overwrites modifiedAt and userModifiedAt with the source's createdAt, so
        // modifiedAt must be copied after this call; userModifiedAt stays equal to createdAt.
        setCreatedAt(account.createdAt)
        lastUsedAt = account.lastUsedAt
        modifiedAt = account.modifiedAt
    }

    fun setBrariliaBreachesIgnoreList(brariliaBreachesIgnoreList: List<Int>, modifiedAt: String = currentTimestamp) {
        data.brariliaBreachesIgnoreList().setValue(brariliaBreachesIgnoreList)
        data.brariliaBreachesIgnoreList().setModifiedAt(modifiedAt)
        this.modifiedAt = modifiedAt
    }

    fun setCreatedAt(createdAt: String) {
        this.createdAt = createdAt
        modifiedAt = createdAt
        userModifiedAt = createdAt
        // An empty createdAt still resets modifiedAt and userModifiedAt but leaves the timestamps
        // in data and timestamps untouched.
        if (createdAt.isNotEmpty()) {
            data.setCreatedAt(this.createdAt)
            timestamps.setCreatedAt(this.createdAt)
        }
    }

    fun getCreatedAt(): String {
        return createdAt
    }

    fun setDataFlag(flag: Boolean, modifiedAt: String = currentTimestamp) {
        data.dataFlag().setValue(flag)
        data.dataFlag().setModifiedAt(modifiedAt)
        this.modifiedAt = modifiedAt
    }

    fun setDependentBreachesList(dependentBreachesList: List<String>, modifiedAt: String = currentTimestamp) {
        data.dependentBreachesList().setValue(dependentBreachesList)
        data.dependentBreachesList().setModifiedAt(modifiedAt)
        this.modifiedAt = modifiedAt
    }

    fun setEnabledFlag(enabled: Boolean, modifiedAt: String = currentTimestamp) {
        data.enabledFlag().setValue(enabled)
        data.enabledFlag().setModifiedAt(modifiedAt)
        this.modifiedAt = modifiedAt
    }

    /**
     * Marks the account as 'excluded'.
     * @param excluded Account excluded flag
     */
    fun setExcludedFlag(excluded: Boolean, modifiedAt: String = currentTimestamp) {
        data.excludedFlag().setValue(excluded)
        data.excludedFlag().setModifiedAt(modifiedAt)
    }

    /**
     * @return Gets the account excluded flag
     */
    fun isExcluded(): Boolean {
        return data.excludedFlag().value()
    }

    fun setPwnCount(pwnCount: Int?, modifiedAt: String = currentTimestamp) {
        data.pwnCount().setValue(pwnCount)
        data.pwnCount().setModifiedAt(modifiedAt)
        this.modifiedAt = modifiedAt
    }

    override val recordId: String
        get() = id
    override val creationDate: String?
        get() = createdAt
    override val title: String?
        get() = modifiedAt
    override val url: String?
        get() = lastUsedAt
    override val key: String?
        get() {
            // With no label, the key falls back to the TLD of the domain.
            return if (label.isEmpty()) AppUtils.getTld(domain) else label
        }
    /**
     * Username wins when set; the result is empty only when both are empty.
     */
    override val secondaryKey: String?
        get() = if (username.isEmpty()) email else username
    override val ignoredPasswords: Set<String?>?
        get() = data.tags().value()

    val value: String?
        get() = data.valueItem().value()

    override val recordType: RecordType?
        get() = RecordType.ACCOUNT

    fun updateValue(value: String) {
        // The entry and modifiedAt only change when the value actually differs, so writing the
        // same value twice leaves the account untouched.
        if (data.valueItem().value() != value) {
            modifiedAt = currentTimestamp
            data.setValueItem(StringItem(value, modifiedAt))
        }
    }

    fun setFlagWithTimestamp(flag: Boolean, modifiedAt: String = currentTimestamp) {
        data.flagItem().setValue(flag)
        data.flagItem().setModifiedAt(modifiedAt)
        this.modifiedAt = modifiedAt
    }

    fun flagged(): Boolean {
        return data.flaggedItem().value()
    }

    /**
     * Unlike updateValue, this always refreshes modifiedAt, even when the flag is unchanged.
     */
    fun updateFlag(flag: Boolean) {
        modifiedAt = currentTimestamp
        data.setFlaggedItem(TimestampedFlag(flag, modifiedAt))
    }

    /**
     * Default arguments are evaluated on every call, so each setter takes a new time unless one
     * value is passed to several calls to give them the same stamp.
     */
    val currentTimestamp: String
        get() = DateHelper.currentTimestampGmt()

    fun setHibpPasswordBreachIgnore(hibpPasswordBreachIgnore: String, modifiedAt: String = currentTimestamp) {
        data.hibpPasswordBreachIgnore().setValue(hibpPasswordBreachIgnore)
        data.hibpPasswordBreachIgnore().setModifiedAt(modifiedAt)
        this.modifiedAt = modifiedAt
    }

    fun setHibpUsernameBreachesIgnoreList(hibpUsernameBreachesIgnoreList: List<String>, modifiedAt: String = currentTimestamp) {
        data.hibpUsernameBreachesIgnoreList().setValue(hibpUsernameBreachesIgnoreList)
        data.hibpUsernameBreachesIgnoreList().setModifiedAt(modifiedAt)
        this.modifiedAt = modifiedAt
    }

    fun setHibpWebsiteBreachesIgnoreList(hibpWebsiteBreachesIgnoreList: List<String>, modifiedAt: String = currentTimestamp) {
        data.hibpWebsiteBreachesIgnoreList().setValue(hibpWebsiteBreachesIgnoreList)
        data.hibpWebsiteBreachesIgnoreList().setModifiedAt(modifiedAt)
        this.modifiedAt = modifiedAt
    }

    /**
     * A boolean maps to a count of 1 or 0; setPushedCount stores any count as given.
     */
    fun setPushed(pushedFlag: Boolean) {
        pushed = if (pushedFlag) 1 else 0
    }

    fun setPushedCount(pushedCount: Int) {
        pushed = pushedCount
    }

    fun addTag(tag: String, modifiedAt: String = currentTimestamp) {
        data.tags().add(tag)
        data.tags().setModifiedAt(modifiedAt)
        this.modifiedAt = modifiedAt
    }

    fun removeTag(tag: String, modifiedAt: String = currentTimestamp) {
        data.tags().remove(tag)
        data.tags().setModifiedAt(modifiedAt)
        this.modifiedAt = modifiedAt
    }

    /**
     * Replaces the whole tag set and stamps it even when the new tags match the old ones.
     */
    fun setTags(tags: Collection<String>, modifiedAt: String = currentTimestamp) {
        data.tags().clear()
        data.tags().addAll(tags)
        data.tags().setModifiedAt(modifiedAt)
        this.modifiedAt = modifiedAt
    }

    fun clearTags(modifiedAt: String = currentTimestamp) {
        data.tags().clear()
        data.tags().setModifiedAt(modifiedAt)
        this.modifiedAt = modifiedAt
    }

    /**
     * Compares the current field values against previous, so assign the new values before calling.
     * With a null previous, only modifiedAt changes. Only fields that differ get their own
     * timestamp, and domain, email and password changes also notify data.
     */
    fun updateTimestampsForChanges(previous: VaultAccount?, modifiedAt: String) {
        this.modifiedAt = modifiedAt
        if (previous != null) {
            if (domain != previous.domain) {
                timestamps.setDomainModifiedAt(modifiedAt)
                data.onDomainChanged()
            }
            if (email != previous.email) {
                timestamps.setEmailModifiedAt(modifiedAt)
                data.onEmailChanged()
            }
            if (isFavorite != previous.isFavorite) {
                timestamps.setFavoriteModifiedAt(modifiedAt)
            }
            if (label != previous.label) {
                timestamps.setLabelModifiedAt(modifiedAt)
            }
            if (password != previous.password) {
                timestamps.setPasswordModifiedAt(modifiedAt)
                data.onPasswordChanged()
            }
            if (username != previous.username) {
                timestamps.setUsernameModifiedAt(modifiedAt)
            }
        }
    }

    override val isIgnored: Boolean
        get() = isFavorite

    /**
     * Timestamps, push and use counts, hosts, URL and authenticatorId take no part in equality, so
     * two accounts differing only in those compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is VaultAccount && id == other.id && domain == other.domain && label == other.label && email == other.email && username == other.username && password == other.password && isFavorite == other.isFavorite && data == other.data
    }

    /**
     * Hashes exactly the fields equals compares; keep the two in step.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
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
