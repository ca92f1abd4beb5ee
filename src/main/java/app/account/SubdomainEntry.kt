package app.account

import app.breach.api.RecordInfo
import com.brarilia.common.GSONModel

class SubdomainEntry(
    val value: SubdomainInfo,
    val modifiedAt: String
) : GSONModel, RecordInfo {

    /**
     * Always empty, so subdomain entries carry no record id.
     */
    override val recordId: String
        get() = ""
}
