package com.brarilia.passwordmanager.utils

import app.net.HostExtractor

object DomainUtils {

    /** The registrable domain of a typed address, e.g. "https://mail.example.co.uk/x" gives "example.co.uk". */
    @JvmStatic
    fun getTld(text: String?): String {
        val host = HostExtractor.extractHost(text?.trim())
        return AppUtils.normalizeDomain(host).orEmpty()
    }
}
