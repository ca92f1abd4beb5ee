/*
 * Holds the NA, NA guid and access token in memory as nullable fields. The raw getters return
 * these nulls as they are, while the NAInterface overrides substitute an empty string.
 */
package com.brarilia.passwordmanager.data.vault

import com.lanretro.vault.NAInterface

class VaultNaCredentials : NAInterface {
    private var naGuid: String? = null
    private var accessToken: String? = null
    private var na: String? = null

    /**
     * After this reset, the interface getters return empty strings until the setters run again.
     */
    fun clear() {
        na = null
        naGuid = null
        accessToken = null
    }

    fun getNa(): String? {
        return this.na
    }

    fun getRawAccessToken(): String? {
        return this.accessToken
    }

    fun getRawNaGuid(): String? {
        return this.naGuid
    }

    fun setNa(na: String?) {
        this.na = na
    }

    fun setAccessToken(token: String?) {
        this.accessToken = token
    }

    fun setNaGuid(naGuid: String?) {
        this.naGuid = naGuid
    }

    override fun getAccessToken() = accessToken ?: ""

    override fun getNA() = na ?: ""

    override fun getNAGuid() = naGuid ?: ""
}
