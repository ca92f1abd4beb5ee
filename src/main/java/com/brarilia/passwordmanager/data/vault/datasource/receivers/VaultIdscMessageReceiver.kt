/*
 * Receives vault callbacks from IdscMessageReceiver and acts on just two of them. Any data change
 * refreshes the repositories through VaultHelper, and error code 5 locks the application. The
 * other callbacks do nothing.
 */
package com.brarilia.passwordmanager.data.vault.datasource.receivers

import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.utils.LockUtils
import com.lanretro.idsc.IdscMessageReceiver

class VaultIdscMessageReceiver : IdscMessageReceiver() {

    override fun sendSyncSuccessPing() {
        // intentionally empty
    }

    override fun saveCopiedTextAsNote(obfuscatedText: String?) {
        // intentionally empty
    }

    override fun sendObfuscationAndValutNull() {
        // intentionally empty
    }

    /**
     * vaultMessage and isForceRefreshCache are ignored, so every change triggers the same full
     * repository update.
     */
    override fun onDataChange(vaultMessage: Int, isForceRefreshCache: Boolean) {
        VaultHelper.updateRepositories()
    }

    override fun onError(errorcode: Int, dataObIds: ArrayList<String>) {
        when (errorcode) {
            // Other error codes and the ids in dataObIds are ignored.
            5 -> {
                LockUtils.lockApplication(PManagerApplication.instance)
            }
        }
    }
}
