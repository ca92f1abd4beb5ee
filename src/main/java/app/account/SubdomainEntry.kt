/*
 * Pairs a SubdomainInfo with its modifiedAt time as a SUBDOMAIN record whose recordId is an empty
 * string.
 */
package app.account

import app.breach.api.RecordInfo
import com.brarilia.common.GSONModel
import com.brarilia.passwordmanager.data.models.RecordType

class SubdomainEntry(
    val value: SubdomainInfo,
    val modifiedAt: String
) : GSONModel, RecordInfo {

    override val recordId: String
        get() = ""

    override val recordType: RecordType
        get() = RecordType.SUBDOMAIN
}
