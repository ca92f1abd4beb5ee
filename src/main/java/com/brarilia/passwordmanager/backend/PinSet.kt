/*
 * Gson model holding an array of pin strings, empty by default.
 */
package com.brarilia.passwordmanager.backend

import com.brarilia.common.GSONModel

class PinSet(
    private val pins: Array<String> = arrayOf()) : GSONModel {
    fun getPins(): Array<String> {
        return pins
    }
}
