/*
 * Declares three string getters, one an access token, for the host app to implement.
 */
package com.lanretro.vault

interface NAInterface {
    fun getAccessToken() : String
    fun getNA() : String
    fun getNAGuid() : String
}
