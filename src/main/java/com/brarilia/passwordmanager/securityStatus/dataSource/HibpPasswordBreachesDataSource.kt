/*
 * Checks each distinct password of the decrypted accounts against HibpService and collects an
 * encrypted breach model for every breached one. In the flow, map runs the check and builds the
 * model, and then collect reports progress in the same coroutine, so the list is only changed
 * sequentially. Progress adds up to 20 across all passwords, and a lost connection ends the loop
 * with the models found so far.
 */
package com.brarilia.passwordmanager.securityStatus.dataSource

import app.breach.model.EncryptedPasswordBreachModel
import app.di.AppComponentHolder
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.database.room.entities.EncryptedModelWrapper
import com.brarilia.passwordmanager.hibp.HibpService
import com.brarilia.passwordmanager.utils.error.NetworkConnectivityError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlin.math.floor

class HibpPasswordBreachesDataSource {

    fun buildBreachModel(
        encryptedPassword: String
    ): EncryptedPasswordBreachModel? {
        // A closed vault or a missing key yields null, and fetchData then leaves that breached
        // password out of its result.
        if (!VaultHelper.isVaultOpen()) return null

        val key = VaultHelper.getKey()
        val obfuscationKey = VaultHelper.getObfuscationKey()
        if (key == null || obfuscationKey == null) return null

        return EncryptedModelWrapper(EncryptedPasswordBreachModel()).encryptModel(
            key,
            obfuscationKey,
            encryptedPassword
        )
    }

    suspend fun fetchData(
        coroutineScope: CoroutineScope,
        onProgress: (Int) -> Unit
    ): ArrayList<EncryptedPasswordBreachModel> {
        val passwordBreaches: ArrayList<EncryptedPasswordBreachModel> = arrayListOf()

        val decryptedAccounts = AppComponentHolder.getSessionComponent()
            .accountsDataRepo
            .getAllData() ?: return passwordBreaches

        // Guards the division below, which would otherwise be 20.0 / 0 when there are no
        // passwords.
        if (decryptedAccounts.isEmpty()) return passwordBreaches

        // Accounts that share a password are checked once and produce one model.
        val uniqueDecryptedPasswords =
            decryptedAccounts.map { it.password }.toHashSet()

        var progressToAdd = 0.0
        val progressStep = 20.0 / uniqueDecryptedPasswords.size

        val hibpService = HibpService()

        try {
            uniqueDecryptedPasswords.asFlow().map { password ->
                if (!coroutineScope.isActive) return@map

                fetchPasswordBreachIfPresent(hibpService, password)?.let {
                    passwordBreaches.add(it)
                }
            }.collect {
                if (!coroutineScope.isActive) return@collect

                // Only the whole part is reported and the fraction is carried over: with 8
                // passwords the step is 2.5, so it reports 2, 3, 2, 3 and so on, 20 in total.
                progressToAdd += progressStep
                onProgress(floor(progressToAdd).toInt())
                progressToAdd -= floor(progressToAdd)
            }
        } catch (e: NetworkConnectivityError) {
            // without connectivity, the breaches found so far are returned
        }

        return passwordBreaches
    }

    private fun fetchPasswordBreachIfPresent(
        hibpService: HibpService,
        password: String
    ): EncryptedPasswordBreachModel? =
        if (hibpService.isPasswordBreached(password)) {
            buildBreachModel(password)
        } else null
}
