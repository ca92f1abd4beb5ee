/*
 * Stores one username, email and password set as an ACCOUNTHISTORY record that is shown by its
 * key: the email, or the username when the email is empty. modifiedAt starts equal to createdAt,
 * and a copy built from a VaultAccount has both empty and is marked current.
 */
package app.account

import app.breach.api.RecordInfo
import app.sort.SortableItem
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.data.vault.VaultIds
import com.brarilia.passwordmanager.utils.DateHelper

class Credential(
    var password: String = "",
    var username: String = "",
    var email: String = "",
    accountId: String = "",
    var createdAt: String = DateHelper.currentTimestampGmt(),
    id: String = VaultIds.newGuid()
) : GSONModel, SortableItem, RecordInfo {

    /**
     * Initializers run in declaration order, so the init block replaces this fresh GUID with the
     * id argument.
     */
    var id = VaultIds.newGuid()
    var modifiedAt = createdAt
    var aid = accountId
    private var pushed = 0

    /**
     * Gson leaves this transient flag out of JSON, and only the VaultAccount constructor sets it.
     */
    @Transient
    var isCurrent = false
        private set

    override val key: String
        get() = if (email.isEmpty()) username else email

    override val date: String
        get() = createdAt

    /** A credential has no title or last-used date of its own; it is shown by its key. */
    override val title: String
        get() = key

    override val lastUsedDate: String
        get() = ""

    init {
        this.id = id
    }

    constructor(account: VaultAccount) : this(createdAt = "") {
        username = account.username
        email = account.email
        password = account.password
        isCurrent = true
    }

    override val recordId: String
        get() = id

    override val recordType: RecordType
        get() = RecordType.ACCOUNTHISTORY
}
