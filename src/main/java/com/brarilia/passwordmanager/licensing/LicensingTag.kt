/*
 * Supplies LicensingRepo's simple class name as a shared log tag for licensing code.
 */
package com.brarilia.passwordmanager.licensing

object LicensingTag {
    val TAG: String = LicensingRepo::class.java.simpleName

    fun getTag(): String {
        return TAG
    }
}
